/*
 * Supplies the confirm and cancel labels for common dialogs as reusable RowScope lambdas. Each one
 * forwards its receiver to a private composable that shows a single Text looked up through
 * Strings.get.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable button labels for the common dialogs.
 */
object ObshcheeSingletons {

    val confirmLambda: @Composable RowScope.() -> Unit = { confirmContent(this) }
    val cancelLambda: @Composable RowScope.() -> Unit = { cancelContent(this) }

    @Composable
    private fun confirmContent(scope: RowScope) {
        Text(text = Strings.get("Да, писать"))
    }

    @Composable
    private fun cancelContent(scope: RowScope) {
        Text(text = Strings.get("Отмена"))
    }
}
