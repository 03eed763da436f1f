/*
 * Holds the connection screen's button captions as composable lambdas with a RowScope receiver,
 * the shape a Row-based content slot such as a Material3 Button's expects. Each one renders only a
 * single Text from Strings.get.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object EkranPodklyuchenieLambdas {

    val connectButton: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Подключить"))
    }

    val refreshPorts: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Обновить список портов"))
    }

    val masterFirstRun: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Мастер первого запуска"))
    }

    val demoDrone: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Подключить демо-дрон"))
    }

    /**
     * The body uses nothing from RowScope; the receiver only limits where the lambda can be
     * called.
     */
    val disconnectButton: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Отключить"))
    }
}
