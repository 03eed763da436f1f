/*
 * Shows a WriteReport as a rounded tile. The tile switches to the error colours when the write
 * stopped on an error or some values came back different. The summary line picks its case in the
 * same order as the status line that Session.writeValues sets. Parameters that were never reached
 * are listed underneath in smaller grey text.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Итог последней записи: что записано и перечитано, что легло мимо, на чём запись оборвалась. */
@Composable
fun WriteReport(report: WriteReport) {
    // Either an error or any mismatch makes the report bad, which colours both the tile and the
    // summary text.
    val bad = report.error != null || report.failed.isNotEmpty()
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (bad) AppColors.errorBackground else AppColors.tile)
            .padding(12.dp)
            .testTag("itog-zapisi"),
    ) {
        Text(Strings.get("Итог записи"), color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
        Text(
            when {
                // An error wins over mismatches. For example, with 2 values written and a stop on
                // the third, the line shows 2 and then the error text.
                report.error != null -> Strings.format("Записано %s, дальше %s. Можно откатить из бэкапа.", report.written.size, report.error)
                // Mismatched parameters are listed by full name, separated by commas.
                report.failed.isNotEmpty() -> Strings.format("Записано %s, мимо %s. Можно откатить из бэкапа.", report.written.size, report.failed.joinToString())
                else -> Strings.format("Записано и перечитано: %s.", report.written.joinToString())
            },
            color = if (bad) AppColors.error else AppColors.textPrimary,
            fontSize = 13.sp,
        )
        // notWritten holds the item that failed and every item after it, so this line appears only
        // when a write was cut short.
        if (report.notWritten.isNotEmpty()) {
            Text(report.notWritten.joinToString(), color = AppColors.textSecondary, fontSize = 12.sp)
        }
    }
}
