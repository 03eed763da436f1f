package ru.valnodex.dron.okno

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Элемент списка: строка [items] с номером index. */
class ItemRenderer(private val items: List<String>) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val s: String = items[index]
        showLogLine(s)
    }
}
