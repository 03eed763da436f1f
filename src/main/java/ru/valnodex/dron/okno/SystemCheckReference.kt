/*
 * Exposes proveritSistemu as a singleton function object over PortInfo lists.
 */
package ru.valnodex.dron.okno

object SystemCheckReference : (List<PortInfo>) -> List<CheckResult> {
    override fun invoke(log: List<PortInfo>): List<CheckResult> {
        return proveritSistemu(log)
    }
}
