package ru.valnodex.dron.okno

import kotlinx.coroutines.CoroutineScope

// Вызывает onAutoOpen, если контроллер в этом состоянии, а сессия не подключена.
internal class AutoOpenJob(
    private val controller: KeyNavigationController,
    private val session: Session,
    private val onAutoOpen: () -> Unit,
) {
    suspend fun run(scope: CoroutineScope) {
        // Checked once per run; if either condition fails, onAutoOpen is never called.
        if (controller.closeRequested && !session.isConnected) {
            onAutoOpen()
        }
    }
}
