/*
 * Groups the remote-control screen's composable content lambdas, each rendering one Strings entry
 * keyed by its Russian phrase. Most take a RowScope receiver and fit row-shaped slots.
 * ipAddressLambda, serialNumberLambda and modelNameLambda take no receiver, so they fit only plain
 * composable slots. Each lambda is created once with the object and reused on every access.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PultScreenLambdas {
    val ipAddressLambda =
        @Composable {
            Text(
                text = Strings["IP-адрес пульта"],
            )
        }

    /**
     * The RowScope receiver would let the Text use row modifiers such as weight, though none are
     * applied here.
     */
    val sendLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["Отправить"],
                )
            }

    val resetLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["Сбросить в CE"],
                )
            }

    val ledOnLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["LED Вкл"],
                )
            }

    val ledOffLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["LED Выкл"],
                )
            }

    val serialNumberLambda =
        @Composable {
            Text(
                text = Strings["Серийный номер дрона (ASCII)"],
            )
        }

    val enable4gLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["Включить 4G"],
                )
            }

    val disable4gLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["Выключить 4G"],
                )
            }

    val modelNameLambda =
        @Composable {
            Text(
                text = Strings["Название или код модели"],
            )
        }
}
