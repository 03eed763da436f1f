/*
 * Turns the controller's otkrytMaster into a no-argument callback for UI code that takes a () ->
 * Unit.
 */
package ru.valnodex.dron.okno

// «Открыть мастер» — делегирует контроллеру.
internal class OtkrytMasterRef(private val receiver: KeyNavigationController) : () -> Unit {
    /**
     * Each invocation calls otkrytMaster again; nothing here filters repeated calls.
     */
    override fun invoke() {
        receiver.otkrytMaster()
    }
}
