/*
 * Keeps the parameters screen's fixed UI pieces as stored composable lambdas rather than
 * functions, so callers can pass them straight into slot parameters. Labels take their text from
 * Strings.get, and the search button draws a 20 dp icon.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Composable-лямбды экрана параметров.
 */
@Suppress("UNUSED")
internal object EkranParametryLambdas {

    val searchLabel: @Composable () -> Unit = { Text(Strings.get("Поиск по имени или описанию")) }

    val searchPlaceholder: @Composable () -> Unit = { Text(Strings.get("высота, спуск, батарея, max_height…")) }

    val searchButton: @Composable () -> Unit = {
        drawIcon("knopki/poisk", 20.dp)
    }

    /**
     * Its RowScope receiver means it can only be invoked inside a row-like parent. isPrimary is
     * false here, so only the write action below is marked primary.
     */
    val readButton: @Composable RowScope.() -> Unit = {
        iconButton(
            iconPath = "dokument",
            text = Strings.get("Прочитать"),
            isPrimary = false,
        )
    }

    val newValueLabel: @Composable () -> Unit = { Text(Strings.get("Новое значение")) }

    /**
     * This is the only entry here that passes isPrimary = true.
     */
    val writeButton: @Composable RowScope.() -> Unit = {
        iconButton(
            iconPath = "disketa",
            text = Strings.get("Записать"),
            isPrimary = true,
        )
    }
}
