/*
 * Pointer input handler that runs detectTapGestures and passes each tap to the onTap callback,
 * leaving the tap position out.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer input handler that calls [onTap] on every tap. */
internal class TapCallbackHandler(
    private val onTap: () -> Unit
) : PointerInputEventHandler {

    /**
     * detectTapGestures keeps handling gestures until the pointer input coroutine is cancelled, so
     * onTap fires on every tap.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onTapCallback(onTap, it) })
    }

    private fun onTapCallback(function: () -> Unit, offset: Offset) {
        function()
    }
}
