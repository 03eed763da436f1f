/*
 * Turns window placement, size and position into a snapshot flow and passes each change that stays
 * quiet for 600 ms to WindowStateCollector; run suspends while collecting, so it needs its own
 * coroutine.
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce

// Сохраняет размер/позицию/развёрнутость окна в настройки с дебаунсом 600 мс.
internal class WindowStateSaver(
    private val windowState: WindowState,
    private val settings: AppSettings,
) {
    suspend fun run(scope: CoroutineScope) {
        snapshotFlow {
            Triple(windowState.placement, windowState.size, windowState.position)
        }.debounce(600L)
            .collect(WindowStateCollector(settings))
    }
}
