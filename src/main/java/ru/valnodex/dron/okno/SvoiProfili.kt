/*
 * Two profile panels built from the shared widgets and the session's profile repository.
 * NewOwnProfile turns the connected drone's values into candidates through ProfileMapper. The user
 * names the set and ticks parameters, and the ticked key-value pairs go to createProfile, whose
 * result is handed to onDone. OwnProfileActions switches one area between action buttons, a rename
 * form and an inline delete confirmation, calling updateProfile, exportProfile with the desktop
 * save dialog, or deleteProfile. Failures of create, rename and export are reported through
 * session.notify with the error flag, so they do not escape into the UI.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valnodex.dron.Profile

/**
 * Свой профиль из прочитанных значений дрона: название, описание и отмеченные параметры.
 * Отмечено заранее то, что отличается от завода. [onDone] получает созданный профиль или null
 * (отмена).
 */
@Composable
fun NewOwnProfile(session: Session, onDone: (Profile?) -> Unit) {
    // Keyed on session.values, so the candidate list is rebuilt whenever the drone's read values
    // change.
    val candidates = remember(session.values) {
        // sortedBy is stable, so altered items come first and each group keeps ProfileMapper's
        // order; for instance [a, B*, c, D*] becomes [B*, D*, a, c].
        ProfileMapper.buildItems(session).sortedBy { if (it.isAltered) 0 else 1 }
    }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Keyed on candidates, so a rebuilt list drops the user's ticks and starts again from the
    // altered keys. The state always holds a new immutable set, never a mutated one.
    var marked by remember(candidates) { mutableStateOf(candidates.filter { it.isAltered }.map { it.key }.toSet()) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(Strings.get("Свой профиль из дрона"), color = AppColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            Strings.get("Сохраняет текущие значения подключённого дрона набором: потом его можно записать в этот или другой дрон той же модели, отдать файлом. Отмечено то, что отличается от завода."),
            color = AppColors.textSecondary, fontSize = 13.sp,
        )
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("svoj-nazvanie"), label = ProfileDialogLambdas.nameLabel, singleLine = true)
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth().testTag("svoj-opisanie"), label = ProfileDialogLambdas.optionalDescriptionLabel)
        // Counts come from the set and the full list, e.g. 3 ticked of 12 read values gives
        // "отмечено 3 из 12".
        Text(Strings.format("Параметры: отмечено %s из %s", marked.size, candidates.size), color = AppColors.textSecondary, fontSize = 13.sp)
        // The list takes what is left above the buttons, so they stay in view.
        LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth().heightIn(max = 360.dp).testTag("svoj-parametry")) {
            // Keys are parameter names, so Compose keeps each row's identity when the sort moves
            // it.
            items(candidates, key = { it.key }) { c ->
                val on = c.key in marked
                // Builds a new set with the key added or removed; reassigning the state is what
                // triggers recomposition of the counter and the checkbox.
                val toggle = { marked = if (on) marked - c.key else marked + c.key }
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = toggle).testTag("svoj-param-${c.key}"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox ignores the boolean it receives and flips the same set as a
                    // click on the row, so both stay in step.
                    Checkbox(on, { toggle() })
                    Column(Modifier.weight(1f)) {
                        Text(c.displayName ?: c.key, color = AppColors.textPrimary, fontSize = 13.sp)
                        Text(
                            (if (c.isAltered) Strings.get("изменено · ") else "") + NumberFormatter.format(c.currentValue),
                            color = if (c.isAltered) AppColors.warning else AppColors.textSecondary, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Parameters are saved in list order, altered first, with the current values as read.
            // An empty name or an empty selection is passed on as is, and any check is left to
            // createProfile. On success the dialog closes with the new profile; on failure it
            // stays open and the message, or the exception text when there is none, is shown as an
            // error.
            filledButton(
                onClick = {
                    val params = candidates.filter { it.key in marked }.map { it.key to it.currentValue }
                    runCatching { session.profileRepository.createProfile(name, description, params) }
                        .onSuccess {
                            // The name in the notice is taken from the returned profile, not from
                            // the text field.
                            session.notify(Strings.format("Профиль «%s» сохранён: %s параметров", it.name, params.size))
                            onDone(it)
                        }
                        .onFailure { session.notify(it.message ?: it.toString(), true) }
                },
                modifier = Modifier.testTag("svoj-sohranit"),
                content = ProfileDialogLambdas.saveProfileButton,
            )
            // Cancel creates nothing and reports null to the caller.
            outlinedButton({ onDone(null) }, Modifier.testTag("svoj-otmena"), content = ProfileDialogLambdas.cancelButton)
        }
    }
}

/** Действия со своим профилем: переименовать, сохранить в файл, удалить. */
@Composable
fun OwnProfileActions(session: Session, profile: Profile, desktop: DesktopActions, onDeleted: () -> Unit) {
    // 0 — кнопки, 1 — переименование, 2 — подтверждение удаления.
    var mode by remember(profile.fileName) { mutableStateOf(0) }
    // Keying on mode reloads the fields each time the mode changes, so opening rename always
    // starts from the stored name and description, and a cancelled edit is discarded.
    var name by remember(profile.fileName, mode) { mutableStateOf(profile.name) }
    var description by remember(profile.fileName, mode) { mutableStateOf(profile.description) }
    when (mode) {
        1 -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Strings.format("Переименование: %s", profile.name), color = AppColors.textPrimary, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("profil-nazvanie"), label = ProfileDialogLambdas.profileNameLabel, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth().testTag("profil-opisanie"), label = ProfileDialogLambdas.descriptionLabel)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The form closes only when updateProfile succeeds; on failure it stays open with
                // the typed values.
                filledButton(
                    onClick = {
                        runCatching { session.profileRepository.updateProfile(profile.fileName, name, description) }
                            .onSuccess { mode = 0 }
                            .onFailure { session.notify(it.message ?: it.toString(), true) }
                    },
                    modifier = Modifier.testTag("profil-sohranit"),
                    content = ProfileDialogLambdas.saveButtonLabel,
                )
                outlinedButton({ mode = 0 }, Modifier.testTag("profil-otmena"), content = ProfileDialogLambdas.cancelButtonLabel)
            }
        }
        // The confirm label is Russian source text, which confirmDialog translates through
        // Strings.
        2 -> confirmDialog(
            Strings.format("Удалить профиль «%s»? В дроне ничего не меняется, удаляется только файл профиля.", profile.name),
            "Удалить",
            {
                // Mode is reset first, so this area goes back to the buttons before the profile
                // file is removed and the caller is told.
                mode = 0
                session.profileRepository.deleteProfile(profile.fileName)
                session.notify(Strings.format("Профиль «%s» удалён", profile.name))
                onDeleted()
            },
            { mode = 0 },
        )
        else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            outlinedButton({ mode = 1 }, Modifier.testTag("profil-pereimenovat"), content = ProfileDialogLambdas.renameButton)
            outlinedButton(
                {
                    // A null export becomes an IllegalStateException through error(), so it
                    // reaches the same onFailure notice as a thrown error.
                    runCatching {
                        val text = session.profileRepository.exportProfile(profile.fileName)
                            ?: error(Strings.format("профиль %s не найден", profile.fileName))
                        // Strips and then re-adds the suffix so the file name ends in exactly one
                        // ".yml": both "race" and "race.yml" give "race.yml".
                        val file = profile.fileName.removeSuffix(".yml") + ".yml"
                        // The success notice appears only when saveTextFile returns true; a false
                        // result ends the action silently.
                        if (desktop.saveTextFile(Strings.get("Профиль SkyTune"), file, text)) {
                            session.notify(Strings.format("Профиль сохранён в файл %s — его можно отправить другому пилоту", file))
                        }
                    }.onFailure { session.notify(Strings.format("Профиль в файл: %s", it.message), true) }
                },
                Modifier.testTag("profil-v-fajl"),
                content = ProfileDialogLambdas.saveToFileButton,
            )
            outlinedButton({ mode = 2 }, Modifier.testTag("profil-udalit"), content = ProfileDialogLambdas.deleteButton)
        }
    }
}
