/*
 * Holds the composable content lambdas for the backup screen's load, save and rollback buttons and
 * for the header of its comparison table. The button lambdas take RowScope as receiver, so they
 * can only be run inside a Row scope. Each passes an icon name, a label from Strings.get and a
 * white flag to textWithIcon. The header lambda takes LazyItemScope, so it is meant to be emitted
 * as an item of a lazy list.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kept as vals in an object, so each lambda is created once and the same instance is passed on
 * every recomposition.
 */
object BackupScreenLambdas {

    val loadButtonLambda: @Composable RowScope.() -> Unit = {
        // Загрузить из файла
        textWithIcon("dokument", Strings.get("Загрузить из файла"), white = false)
    }

    /**
     * Passes white = false, like the load button.
     */
    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        // Сохранить в файл
        textWithIcon("disketa", Strings.get("Сохранить в файл"), white = false)
    }

    /**
     * The weights 2.2, 1 and 1 sum to 4.2. The parameter column gets about 52% of the width and
     * each value column about 24%. Table rows that should line up under these headings must use
     * the same weights.
     */
    val tableHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(AppColors.tile)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Заголовки столбцов: Параметр / В бэкапе / Сейчас
            listOf(Strings.get("Параметр") to 2.2f, Strings.get("В бэкапе") to 1f, Strings.get("Сейчас") to 1f)
                .forEach { (label, weight) ->
                    Text(
                        text = label,
                        modifier = Modifier.weight(weight),
                        color = AppColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
        }
    }

    /**
     * This is the only button here with the white icon (it sits on a filled button); load and
     * save pass false.
     */
    val rollbackButtonLambda: @Composable RowScope.() -> Unit = {
        // Откатить из этого бэкапа
        textWithIcon("otkat", Strings.get("Откатить из этого бэкапа"), white = true)
    }
}
