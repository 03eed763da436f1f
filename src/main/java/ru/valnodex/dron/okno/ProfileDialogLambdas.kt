/*
 * Holds the fixed parts of the profile windows as stored composable lambdas: text labels for
 * fields and buttons, two icon buttons drawn by iconButton, and a delete label in the error
 * colour. Each lambda reads its text from Strings when it is composed, so the language shown is
 * the one in effect at that moment.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by the profile windows.
 */
internal object ProfileDialogLambdas {
    /**
     * Each label is a single stored lambda, so every window reuses the same instance.
     */
    val nameLabel: @Composable () -> Unit = { Text(Strings["Название"]) }
    val optionalDescriptionLabel: @Composable () -> Unit = { Text(Strings["Описание (необязательно)"]) }
    /**
     * The RowScope receiver lets these lambdas be passed wherever row-scoped button content is
     * expected.
     */
    val saveProfileButton: @Composable RowScope.() -> Unit =
        { iconButton("disketa", Strings["Сохранить профиль"], true) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Strings["Отмена"]) }
    /**
     * Uses the same "Название" key as nameLabel.
     */
    val profileNameLabel: @Composable () -> Unit = { Text(Strings["Название"]) }
    val descriptionLabel: @Composable () -> Unit = { Text(Strings["Описание"]) }
    val saveButtonLabel: @Composable RowScope.() -> Unit = { Text(Strings["Сохранить"]) }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(Strings["Отмена"]) }
    val renameButton: @Composable RowScope.() -> Unit = { Text(Strings["Переименовать"]) }
    /**
     * This uses the same icon as the save button, but its last iconButton argument is false. What
     * that flag changes is decided by iconButton.
     */
    val saveToFileButton: @Composable RowScope.() -> Unit = { iconButton("disketa", Strings["В файл"], false) }
    /**
     * The only label tinted with the error colour from LocalColors.
     */
    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(
            Strings["Удалить"],
            color = LocalColors.errorColor()
        )
    }
}
