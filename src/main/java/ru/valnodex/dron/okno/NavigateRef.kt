/*
 * Turns the controller into a plain (MenuSection) -> Unit callback that forwards every chosen
 * section to select.
 */
package ru.valnodex.dron.okno

// Колбэк перехода в раздел — делегирует контроллеру.
internal class NavigateRef(private val receiver: KeyNavigationController) : (MenuSection) -> Unit {
    /**
     * Holds no state; every call goes to the same controller's select.
     */
    override fun invoke(section: MenuSection) {
        receiver.select(section)
    }
}
