/*
 * Wraps a FocusRequester as a suspending function of a coroutine scope, so it can be launched as a
 * coroutine body that asks for focus once.
 */
package ru.valnodex.dron.okno

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusRequestLambda(
    private val requester: FocusRequester
) : suspend (CoroutineScope) -> Unit {

    suspend fun invokeWithScope(scope: CoroutineScope) {
        // Any throwable from requestFocus is caught here, so the launching coroutine never fails
        // because of it.
        try {
            requester.requestFocus()
        } catch (_: Throwable) {
            // A failed focus request is ignored.
        }
    }

    override suspend fun invoke(scope: CoroutineScope) = invokeWithScope(scope)
}
