/*
 * Draws one row of a lazy list for a key-to-number entry: its display name, the key's last
 * segment, the current value and, in compare mode, the session's stored value for that key. Rows
 * whose stored value differs from the current one get a warning background and a warning-colored
 * baseline.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Класс для генерации контента строки в ленивом списке.
 */
class RowItemContent(
    private val items: List<Map.Entry<String, Number>>,
    private val compare: Boolean,
    private val session: Session
) {
    
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        i: Int
    ) {
        // i must be a valid position in items, or the lookup throws.
        val e = items[i]
        val current = e.value.toDouble()
        val base = if (compare) {
            session.values[e.key]
        } else {
            null
        }
        // A null base, from compare mode being off or no stored value, never counts as changed.
        val changed = base != null && base != current
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (changed) AppColors.warningBackground else Color.Transparent
                )
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(2.2f)) {
                // Falls back to the text after the last '|' when there is no translation; a key
                // without '|' is shown whole.
                Text(
                    session.ru(e.key) ?: e.key.substringAfterLast('|'),
                    color = AppColors.textPrimary
                )
                // Always shows the last key segment, so 'a|b|c' shows 'c'.
                Text(
                    e.key.substringAfterLast('|'),
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                    fontFamily = mono
                )
            }
            // Weights 2.2 : 1 : 1 split the row width among the name, current and baseline
            // columns.
            Text(NumberFormatter.format(current), Modifier.weight(1f), color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
            Text(
                base?.let { NumberFormatter.format(it) } ?: "—",
                Modifier.weight(1f),
                color = if (changed) AppColors.warning else AppColors.textSecondary
            )
        }
    }
}
