/*
 * Supplies the label content for the update window's buttons as RowScope lambdas held in object
 * fields. Each lambda is created once when the object initializes, so the same instance is handed
 * out on every recomposition. Each lambda passes its receiver to a private composable that draws
 * one Text, whose string comes from Strings.get with a fixed Russian key.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable button labels for the update window.
 */
object ObnovleniyaOknoSingletons {

    /**
     * The receiver type matches the content slot of Material3 buttons, so each field can be passed
     * straight in as a button's content.
     */
    val downloadAgainLambda: @Composable RowScope.() -> Unit = { downloadAgainContent(this) }
    val downloadLambda: @Composable RowScope.() -> Unit = { downloadContent(this) }
    val cancelLambda: @Composable RowScope.() -> Unit = { cancelContent(this) }
    val runInstallerLambda: @Composable RowScope.() -> Unit = { runInstallerContent(this) }
    val showFileLambda: @Composable RowScope.() -> Unit = { showFileContent(this) }

    @Composable
    private fun downloadAgainContent(scope: RowScope) {
        Text(text = Strings.get("Скачать ещё раз"))
    }

    @Composable
    private fun downloadContent(scope: RowScope) {
        Text(text = Strings.get("Скачать"))
    }

    @Composable
    private fun cancelContent(scope: RowScope) {
        Text(text = Strings.get("Отмена"))
    }

    @Composable
    private fun runInstallerContent(scope: RowScope) {
        Text(text = Strings.get("Запустить установщик"))
    }

    @Composable
    private fun showFileContent(scope: RowScope) {
        Text(text = Strings.get("Показать файл"))
    }
}
