/*
 * Holds composable content lambdas for the profile screen. Each one renders one text fetched from
 * Strings by its Russian phrase. Because they are object properties, each lambda is created once
 * and the same instance is reused on every access.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ProfileScreenLambdas {
    val findProfileLambda =
        @Composable {
            Text(
                text = Strings["Найти профиль"],
            )
        }
    val plusOwnDroneLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["\uFF0b Свой из дрона"],
                )
            }
    /**
     * Unlike its neighbours, this lambda renders through iconButton instead of Text, passing an
     * icon name, the translated label and false.
     */
    val fromFileLambda:
        @Composable
        RowScope.() ->
            Unit = {
                iconButton(
                    "dokument",
                    Strings["Из файла"],
                    false,
                )
            }
    val rollbackLambda:
        @Composable
        RowScope.() ->
            Unit = {
                Text(
                    text = Strings["Откатить из последнего бэкапа"],
                )
            }
}
