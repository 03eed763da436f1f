package ru.valnodex.dron.okno

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer input handler that detects taps and does nothing with them. */
internal object NoOpTapHandler : PointerInputEventHandler {
    /**
     * Taps are still detected and their pointer changes consumed; only the callback does nothing.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { ignoreTap(it) })
    }

    private fun ignoreTap(offset: Offset) {
    }
}
