/*
 * A no-argument function object that hands every call on to zakrytMaster of the controller it was
 * built with.
 */
package ru.valnodex.dron.okno

// «Закрыть мастер» — делегирует контроллеру.
internal class ZakrytMasterRef(private val receiver: KeyNavigationController) : () -> Unit {
    /**
     * Each invocation calls zakrytMaster again; nothing here filters repeated calls.
     */
    override fun invoke() {
        receiver.zakrytMaster()
    }
}
