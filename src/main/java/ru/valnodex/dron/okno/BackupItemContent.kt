/*
 * Draws one backup entry as a clickable row. The row is selected when the shared pair state equals
 * this row's key and item. A click goes to a SelectItemAction, which writes that pair and clears
 * the flag state. A "-iz-fajla" suffix on the item is cut from the title and adds a subtitle line.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Строка списка бэкапов; по нажатию выбирает бэкап. */
class BackupItemContent(
    private val items: List<String>,
    private val key: String,
    private val pairState: MutableState<Pair<String, String>?>,
    private val flagState: MutableState<Boolean>
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is within items, so callers must pass
        // indices from 0 to items.size - 1.
        val item = items[index]
        // Both halves must match: with state ("a", "b"), only key "a" with item "b" is selected; a
        // null state selects no row.
        val selected = pairState.value == key to item
        // The action is rebuilt only when key or item changes; the two state objects captured at
        // creation are kept for later clicks.
        val onClick = remember(key, item) { SelectItemAction(key, item, pairState, flagState) }
        // The test tag uses the raw item, suffix included, so it differs from the shown title for
        // file-loaded backups.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (selected) {
                        // The selected fill is the accent colour at 16% alpha; unselected rows use
                        // the plain surface colour.
                        AppColors.accent.copy(alpha = 0.16f)
                    } else {
                        AppColors.surface
                    }
                )
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) AppColors.accent else AppColors.border,
                    RoundedCornerShape(14.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("bekap-$item"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            drawIcon(
                name = if (selected) "znachki/dokument" else "znachki/dokument-seryj",
                size = 44.dp
            )
            Column(Modifier.weight(1f)) {
                // removeSuffix removes only a trailing match, so "x-iz-fajla" shows as "Бэкап x"
                // and other items are shown unchanged.
                Text(
                    text = Strings.format("Бэкап %s", item.removeSuffix("-iz-fajla")),
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                // This is the same suffix test as the title, so a subtitle appears exactly when
                // the title was shortened.
                if (item.endsWith("-iz-fajla")) {
                    Text(
                        text = Strings.format("загружен из файла"),
                        color = AppColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
            // The trailing arrow is fully opaque on the selected row and half transparent
            // otherwise.
            drawIcon(
                name = "knopki/dalee",
                size = 16.dp,
                opacity = if (selected) 1f else 0.5f
            )
        }
    }
}
