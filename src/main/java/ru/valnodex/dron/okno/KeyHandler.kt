package ru.valnodex.dron.okno

import androidx.compose.ui.input.key.KeyEvent

// Обработчик клавиш: передаёт событие контроллеру вместе с сессией.
internal class KeyHandler(
    private val controller: KeyNavigationController,
    private val session: Session,
) : (KeyEvent) -> Boolean {
    /**
     * Every event goes with the session bound at construction, and the result is returned
     * unchanged.
     */
    override fun invoke(event: KeyEvent): Boolean = controller.onKeyEvent(event, session)
}
