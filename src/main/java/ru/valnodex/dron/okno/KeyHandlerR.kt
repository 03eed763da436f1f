package ru.valnodex.dron.okno

import androidx.compose.ui.input.key.KeyEvent

// Обработчик клавиш: передаёт событие контроллеру вместе с сессией.
internal class KeyHandlerR(
    private val controller: KeyNavigationController,
    private val session: Session,
) : (KeyEvent) -> Boolean {
    /**
     * The session fixed at construction is passed with each event, and the controller's result is
     * returned as is.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return controller.onKeyEvent(event, session)
    }
}
