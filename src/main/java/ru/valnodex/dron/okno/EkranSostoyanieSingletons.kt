/*
 * Holds this screen's slot lambdas as fields of a singleton, so each lambda is created once with
 * the object and callers get the same instance every time. Each field only calls a private
 * composable extension with the receiver scope it was given. Every visible label or content
 * description is first looked up through Strings.get.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Hoisted slot-lambda'ы для EkranSostoyanie.
 *
 * Каждый контент вычленён в обычную `@Composable`-функцию.
 */
internal object EkranSostoyanieSingletons {

    val paramsButtonSlot: @Composable RowScope.() -> Unit = { paramsButtonContent() }
    val cameraButtonSlot: @Composable RowScope.() -> Unit = { cameraButtonContent() }
    val backupButtonSlot: @Composable RowScope.() -> Unit = { backupButtonContent() }
    val tableHeaderSlot: @Composable LazyItemScope.() -> Unit = { tableHeaderContent() }

    @Composable
    private fun RowScope.paramsButtonContent() {
            Text(Strings.get("Отправить параметры разработчику"))
    }

    @Composable
    private fun RowScope.cameraButtonContent() {
            // The camera and backup pills differ only in icon name, description and fillContainer,
            // which is false here and true for the backup pill.
            IconPill(iconName = "kamera", contentDescription =     Strings.get("Снять снимок"), fillContainer = false)
    }

    @Composable
    private fun RowScope.backupButtonContent() {
            IconPill(iconName = "disketa", contentDescription =     Strings.get("Сделать бэкап"), fillContainer = true)
    }

    @Composable
    private fun LazyItemScope.tableHeaderContent() {
        // Four column titles are passed as one list, in the order shown; the second, positional
        // argument is true.
        TableHeader(
                    columnTitles =   listOf(  Strings.get("Параметр"),   Strings.get("Сейчас"),   Strings.get("Завод"),   Strings.get("Пределы")),
                    true,
                )
    }

}
