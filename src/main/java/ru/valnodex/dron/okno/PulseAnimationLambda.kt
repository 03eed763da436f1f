/*
 * Coroutine body that moves an Animatable float to 1 over a 260 ms FastOutSlowInEasing tween,
 * started after a delay in milliseconds.
 */
package ru.valnodex.dron.okno

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/** Animates [label] to 1 over 260 ms after [delay] ms. */
internal class PulseAnimationLambda(
    private val label: Animatable<Float, AnimationVector1D>,
    private val delay: Int
) : suspend (CoroutineScope) -> Unit {

    suspend fun invokeWithScope(scope: CoroutineScope) {
        // For example, a delay of 100 means the value starts moving at 100 ms and reaches 1 at 360
        // ms.
        label.animateTo(1f, tween(260, delay, FastOutSlowInEasing))
    }

    override suspend fun invoke(scope: CoroutineScope) = invokeWithScope(scope)
}
