/*
 * Renders one comparison row of a lazy list: a key column with title and raw key, then one column
 * each for valueA and valueB. renderItem reads the entry at the given index from items.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LazyItemRow(
    private val items: List<Difference>,
    private val titleFor: (String) -> String?
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass indices below items.size.
        val it = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 2.2, 1 and 1 give this column 2.2 of 4.2, about half the row.
            Column(modifier = Modifier.weight(2.2f)) {
                // Falls back to the text after the last '|' when titleFor returns null; a key
                // without '|' shows whole.
                Text(
                    text = titleFor(it.key) ?: it.key.substringAfterLast('|'),
                    color = AppColors.textPrimary
                )
                Text(
                    it.key.substringAfterLast('|'),
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                    fontFamily = mono
                )
            }
            // Shows the "нет" string when valueA is null or when format returns null.
            Text(
                it.valueA?.let { NumberFormatter.format(it) ?: Strings.get("нет") } ?: Strings.get("нет"),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold
            )
            Text(
                it.valueB?.let { NumberFormatter.format(it) ?: Strings.get("нет") } ?: Strings.get("нет"),
                modifier = Modifier.weight(1f),
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
