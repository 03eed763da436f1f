/*
 * Suspending press callback with the (PressGestureScope, Offset) shape used for press handling; it
 * holds a boolean state true for as long as a press lasts.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Keeps [label] set to true while a press is held down. */
internal class PressIndicatorLambda(
    private val label: MutableState<Boolean>
) : suspend (PressGestureScope, Offset) -> Unit {

    suspend fun invokeWithOffset(pressScope: PressGestureScope, offset: Offset) {
        writeFlag(label, true)
        // Suspends until the pointer is lifted or the press is cancelled, and only then is the
        // flag written false.
        pressScope.tryAwaitRelease()
        writeFlag(label, false)
    }

    override suspend fun invoke(pressScope: PressGestureScope, offset: Offset) =
        invokeWithOffset(pressScope, offset)
}
