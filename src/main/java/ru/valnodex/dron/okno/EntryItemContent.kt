package ru.valnodex.dron.okno

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.valnodex.dron.isClose
import ru.valnodex.dron.isWithinRange

/** itemContent для item-блока. */
class EntryItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val modelRepository: ModelRepository,
    private val session: Session,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (paramId, smotret) = items[index]
        val param = modelRepository.parameters().find(paramId)
        // An id unknown to the model still gets a row, with a note and blank expected and range
        // cells.
        if (param == null) {
            tableRow(
                listOf(smotret, Strings.localize("нет у модели"), "", ""),
                false, false, true
            )
        } else {
            val value = session.values()[param.key()]
            // An em dash stands in when the session has no value for this key.
            val valStr = value?.let(NumberFormatter::format) ?: "—"
            val expStr = NumberFormatter.format(param.expected())
            val range = "${NumberFormatter.format(param.min())} … ${NumberFormatter.format(param.max())}"
            // A missing value is never flagged. A value that differs from the factory one is
            // marked as changed (unchanged rows are muted); one outside the limits is an error.
            val changed = value != null && !isClose(value, param.expected())
            val isErr = value != null && !isWithinRange(param, value)
            tableRow(listOf(smotret, valStr, expStr, range), false, isErr, !changed)
        }
    }
}
