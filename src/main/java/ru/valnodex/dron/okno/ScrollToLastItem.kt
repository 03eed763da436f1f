package ru.valnodex.dron.okno

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// Свежие данные видны сами собой: список подкручивает себя к последней строке.
class ScrollToLastItem(
    private val listState: LazyListState,
    private val items: List<String>,
) {
    suspend fun startScroll(scope: CoroutineScope) {
        // For an empty list, lastIndex is -1.
        if (items.isNotEmpty()) listState.scrollToItem(items.lastIndex)
    }
}
