package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
private fun exitDialogContent(controller: KeyNavigationController, onDismiss: () -> Unit) {
    val onReset = remember(controller) { { resetPanel(controller) } }
    exitConfirmDialog(onReset, onDismiss)
}

private fun openSostoyanie(controller: KeyNavigationController) {
    controller.hideMenu()
    controller.select(MenuSection.SOSTOYANIE)
}

@Composable
private fun masterWindowContent(
    settings: SettingsStore2?,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    controller: KeyNavigationController,
) {
    // Closing the master hides the menu and returns to the SOSTOYANIE section.
    val onClose = remember(controller) { { openSostoyanie(controller) } }
    val onCloseMaster = remember(controller) { controller::closeMaster }
    masterWindow(settings, onBack, onOpen, onClose, onCloseMaster)
}

private fun dismissUpdateBanner(dismissed: MutableState<Boolean>) {
    dismissed.value = true
}

private fun startUpdate(controller: KeyNavigationController, dismissed: MutableState<Boolean>) {
    // The banner is dismissed as well, so it does not stay on screen after the update is started.
    dismissed.value = true
    controller.setOpen(true)
}

private fun postponeUpdate(dismissed: MutableState<Boolean>) {
    dismissed.value = true
}

// Stores the offered version so the banner is not shown again for it.
private fun skipUpdateVersion(
    settings: SettingsStore2?,
    update: UpdateState.Available,
    dismissed: MutableState<Boolean>,
) {
    // With no settings store nothing is saved, so the skip only hides the banner for this state
    // and the same version can be offered again.
    settings?.saveString("skrytaya_versiya_obnovleniya", update.info.version)
    dismissed.value = true
}

@Composable
private fun updateBanner(
    update: UpdateState.Available?,
    controller: KeyNavigationController,
    settings: SettingsStore2?,
    dismissed: MutableState<Boolean>,
) {
    // A null update renders nothing.
    if (update != null) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Blank notes are left out so no empty text takes a 12dp spacing slot above the
            // buttons.
            if (update.info.notes.isNotBlank()) {
                Text(update.info.notes, color = AppColors.mutedText)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val onUpdate = remember(controller) { { startUpdate(controller, dismissed) } }
                filledButton(onClick = onUpdate) { Text("Обновить") }
                val onLater = remember { { postponeUpdate(dismissed) } }
                outlinedButton(onClick = onLater) { Text("Позже") }
                // Keyed on settings and update so a newer offered update rebuilds the handler and
                // the skip stores that update's version rather than an older one.
                val onSkip = remember(settings, update) { { skipUpdateVersion(settings, update, dismissed) } }
                outlinedButton(onClick = onSkip) { Text("Пропустить") }
            }
        }
    }
}
