/*
 * Supplies the divergence screen's button labels as RowScope lambdas built once in an object. Each
 * lambda draws a single Text through a private composable. Unlike the other label objects, these
 * look their text up through Strings.localize rather than Strings.get. The top-level extensions at
 * the end expose the same lambdas under drawing names.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable button labels for the divergence screen.
 */
object RashozhdeniyaSingletons {

    /**
     * Each field keeps one lambda instance for the life of the object, so a button that receives
     * it gets the same content reference on every recomposition.
     */
    val reapplyLambda: @Composable RowScope.() -> Unit = { reapplyContent(this) }
    val normalLambda: @Composable RowScope.() -> Unit = { normalContent(this) }
    val demoLambda: @Composable RowScope.() -> Unit = { demoContent(this) }

    @Composable
    private fun reapplyContent(scope: RowScope) {
        Text(text = Strings.localize("Применить заново"))
    }

    @Composable
    private fun normalContent(scope: RowScope) {
        Text(text = Strings.localize("Это нормально"))
    }

    @Composable
    private fun demoContent(scope: RowScope) {
        Text(text = Strings.localize("Демо: имитировать, что DJI Fly сбросил параметры"))
    }
}

// The labels under the names the divergence panel draws them by, inside its buttons.
@Composable
internal fun RowScope.drawRewriteIcon() = RashozhdeniyaSingletons.reapplyLambda(this)

/**
 * Each wrapper calls the stored lambda with its own RowScope receiver, so callers inside a Row
 * reach the label without naming the object.
 */
@Composable
internal fun RowScope.drawAcceptCurrentIcon() = RashozhdeniyaSingletons.normalLambda(this)

@Composable
internal fun RowScope.drawDemoIcon() = RashozhdeniyaSingletons.demoLambda(this)
