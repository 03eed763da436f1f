package ru.valnodex.dron.okno

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Элемент списка: строка [items] с номером index. */
class ItemRenderer(private val items: List<String>) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val s: String = items[index]
        showLogLine(s)
    }
}


/** One line of the action log, in the mono font; state lines (tab first) are indented and dimmer. */
@Composable
fun showLogLine(s: String) {
    val state = s.startsWith("\t")
    Text(
        s.trim('\t').replace("\t", "  ·  "),
        modifier = Modifier.padding(start = if (state) 16.dp else 0.dp, top = 1.dp, bottom = 1.dp),
        color = if (state) AppColors.textSecondary else AppColors.textPrimary,
        fontSize = 11.sp,
        fontFamily = mono,
    )
}
