/*
 * Click handler that stores the key and item as the selected pair, then sets the flag state to
 * false.
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.MutableState

internal class SelectItemAction(
    private val key: String,
    private val item: String,
    private val pairState: MutableState<Pair<String, String>?>,
    private val flagState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pairState.value = key to item
        flagState.value = false
    }
}
