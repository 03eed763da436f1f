/*
 * Receives debounced window snapshots and writes them to AppSettings: the maximized flag on every
 * emit, width and height in whole dp only while floating, and x/y only when the position is
 * absolute.
 */
package ru.valnodex.dron.okno

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

import kotlinx.coroutines.flow.FlowCollector

import kotlin.math.roundToInt

// Сохраняет состояние окна в настройки; размер и позицию — только для обычного окна.
internal class WindowStateCollector(
    private val settings: AppSettings,
) : FlowCollector<Triple<WindowPlacement, DpSize, WindowPosition>> {
    override suspend fun emit(value: Triple<WindowPlacement, DpSize, WindowPosition>) {
        val (placement, size, position) = value
        settings.setValue("okno.razvernuto", if (placement == WindowPlacement.Maximized) "da" else "net")
        if (placement == WindowPlacement.Floating) {
            // Sizes are rounded, e.g. 812.6 dp stores "813"; maximized or fullscreen emits keep
            // the last floating size.
            settings.setValue("okno.shirina", size.width.value.roundToInt().toString())
            settings.setValue("okno.vysota", size.height.value.roundToInt().toString())
            if (position is WindowPosition.Absolute) {
                settings.setValue("okno.x", position.x.value.roundToInt().toString())
                settings.setValue("okno.y", position.y.value.roundToInt().toString())
            }
        }
    }
}
