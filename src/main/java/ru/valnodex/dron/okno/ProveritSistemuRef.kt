package ru.valnodex.dron.okno

// Функция проверки системы: делегирует proveritSistemu().
internal object ProveritSistemuRef : (List<PortInfo>) -> List<CheckResult> {
    /**
     * Passes the port list through unchanged; the results come from proveritSistemu.
     */
    override fun invoke(porty: List<PortInfo>): List<CheckResult> = proveritSistemu(porty)
}
