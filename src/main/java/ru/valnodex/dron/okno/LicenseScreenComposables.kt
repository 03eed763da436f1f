/*
 * Supplies the license screen's slot contents as ready-made composable lambdas. Each private
 * composable draws one label, or a feature list through Spisok, and a public val wraps it in a
 * lambda whose receiver (none, RowScope or ColumnScope) matches the slot it fills. Button texts
 * come from Strings.get, keyed by Russian text, while the key placeholder is a literal.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Лямбды-константы экрана лицензии.
 */
internal object LicenseScreenComposables {

    @Composable
    private fun LicenseKeyLabelContent() { Text(Strings.get("Ключ лицензии")) }
    /**
     * Kept as a val so the lambda is built once with the object, and every caller is handed the
     * same instance.
     */
    val licenseKeyLabel: @Composable () -> Unit =
        { LicenseKeyLabelContent() }

    @Composable
    private fun KeyPlaceholderContent() { Text("XXXXX-XXXXX-XXXXX-XXXXX") }
    /**
     * The placeholder pattern is shown exactly as written, not looked up through Strings.get.
     */
    val keyPlaceholder: @Composable () -> Unit =
        { KeyPlaceholderContent() }

    @Composable
    private fun RowScope.ActivateButtonContent() { Text(Strings.get("Активировать")) }
    val activateButton: @Composable RowScope.() -> Unit =
        { ActivateButtonContent() }

    @Composable
    private fun RowScope.LoadFileButtonContent() { Text(Strings.get("Загрузить файл лицензии")) }
    val loadFileButton: @Composable RowScope.() -> Unit =
        { LoadFileButtonContent() }

    @Composable
    private fun ColumnScope.CheckIconContent() {
        // Same list helper as lockPoints; only the feature list, colour and mark differ.
        Spisok(
            DroneTexts.freeFeatures,
            AppColors.success,
            "✓"
        )
    }
    /**
     * Free features get the success colour and a check mark.
     */
    val checkPoints: @Composable ColumnScope.() -> Unit =
        { CheckIconContent() }

    @Composable
    private fun ColumnScope.LockIconContent() {
        Spisok(
            DroneTexts.licensedFeatures,
            AppColors.warning,
            "🔒"
        )
    }
    /**
     * Licensed features get the warning colour and a lock mark.
     */
    val lockPoints: @Composable ColumnScope.() -> Unit =
        { LockIconContent() }

    @Composable
    private fun RowScope.BuyButtonContent() { Text(Strings.get("Купить лицензию")) }
    val buyButton: @Composable RowScope.() -> Unit =
        { BuyButtonContent() }

    @Composable
    private fun ColumnScope.EmptyContent() { }
    /**
     * Draws nothing, so the column slot it fills stays empty.
     */
    val statusDetails: @Composable ColumnScope.() -> Unit =
        { EmptyContent() }

    @Composable
    private fun RowScope.OpenLicenseButtonContent() { Text(Strings.get("Открыть «Лицензия»")) }
    val openLicenseButton: @Composable RowScope.() -> Unit =
        { OpenLicenseButtonContent() }

    @Composable
    private fun RowScope.CloseButtonContent() { Text(Strings.get("Закрыть")) }
    val closeButton: @Composable RowScope.() -> Unit =
        { CloseButtonContent() }
}
