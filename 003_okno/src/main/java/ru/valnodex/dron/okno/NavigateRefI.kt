package ru.valnodex.dron.okno

// Колбэк перехода в раздел — делегирует контроллеру.
internal class NavigateRefI(private val receiver: KeyNavigationController) : (Razdel) -> Unit {
    /**
     * Holds no state; every call goes to the same controller's perejti.
     */
    override fun invoke(section: Razdel) {
        receiver.perejti(section)
    }
}
