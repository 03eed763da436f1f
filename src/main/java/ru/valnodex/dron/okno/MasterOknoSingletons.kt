/*
 * Holds one composable lambda per wizard button, each rendering that button's caption as Material
 * 3 text taken from Strings.get. Because the lambdas are vals of an object, each is created once
 * and every caller receives the same instance.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Подписи кнопок окна мастера.
 */
object MasterOknoSingletons {

    /**
     * Each lambda needs a RowScope receiver and delegates to a private extension below.
     */
    val lambdaBack: @Composable RowScope.() -> Unit = { renderBackButton() }
    val lambdaOpenState: @Composable RowScope.() -> Unit = { renderOpenStateButton() }
    val lambdaDone: @Composable RowScope.() -> Unit = { renderDoneButton() }
    val lambdaSkip: @Composable RowScope.() -> Unit = { renderSkipButton() }
    val lambdaNext: @Composable RowScope.() -> Unit = { renderNextButton() }

    @Composable
    private fun RowScope.renderBackButton() {
        // The Russian caption itself is the key; what appears is whatever Strings.get returns.
        androidx.compose.material3.Text(Strings.get("Назад"))
    }

    @Composable
    private fun RowScope.renderOpenStateButton() {
        androidx.compose.material3.Text(Strings.get("Открыть «Состояние»"))
    }

    @Composable
    private fun RowScope.renderDoneButton() {
        androidx.compose.material3.Text(Strings.get("Готово"))
    }

    @Composable
    private fun RowScope.renderSkipButton() {
        androidx.compose.material3.Text(Strings.get("Пропустить"))
    }

    @Composable
    private fun RowScope.renderNextButton() {
        androidx.compose.material3.Text(Strings.get("Далее"))
    }
}
