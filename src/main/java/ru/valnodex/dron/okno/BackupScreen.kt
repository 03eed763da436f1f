/*
 * Renders a backup browser with two panes: the left lists stored backups grouped by the keys from
 * listBackupDirs, each with a header card and one row per version, and the right card shows the
 * chosen backup. The selection is a (group key, version) pair in selectedState, which the version
 * rows get together with rollbackPromptState, so picking a row decides what the right card loads
 * through loadBackup. The right card lists the backup's values beside the session's live values,
 * or passes both backups to comparisonTable once a second backup is picked. Rollback goes through
 * a confirmation prompt and is offered only for the connected drone's group after a snapshot.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valnodex.dron.Backup

/**
 * Lists the differences between backups a and b: a warning when sameVersion rejects the pair, a
 * summary line, then a header row and one lazy row per entry from diff. metkaA and metkaB are
 * version names used as column titles, and russkoe maps a key to its display name or null.
 */
@Composable
private fun comparisonTable(
    a: Backup,
    b: Backup,
    metkaA: String,
    metkaB: String,
    russkoe: (String) -> String?,
    modifier: Modifier
) {
    // diff runs once per (a, b) pair, not on every recomposition.
    val rows = remember(a, b) { diff(a, b) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (!sameVersion(a, b)) {
            Text(
                Strings.get("Бэкапы сняты с разных прошивок или моделей: часть параметров может называться иначе."),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AppColors.warningBackground).padding(10.dp),
                color = AppColors.warning
            )
        }
        // With no rows, the summary reports a.values.size as the count of equal values; otherwise
        // it gives the number of differences, e.g. three rows give "Отличий: 3".
        Text(
            if (rows.isEmpty()) Strings.get("Бэкапы совпадают: %s значений одинаковы.", a.values.size)
            else Strings.get("Отличий: %s", rows.size),
            Modifier.testTag("itog-sravneniya"),
            color = if (rows.isEmpty()) AppColors.accent else AppColors.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
        // weight(1f) gives the list the height left after the warning and summary, so those stay
        // in place while the rows scroll.
        LazyColumn(Modifier.weight(1f)) {
            item {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(AppColors.tile).padding(6.dp)) {
                    // Weights 2.2 : 1 : 1 give the parameter column about 52% of the width (2.2 /
                    // 4.2), and a label such as "v1-iz-fajla" is shown as "v1".
                    for ((text, weight) in listOf(
                        Strings.get("Параметр") to 2.2f,
                        metkaA.removeSuffix("-iz-fajla") to 1f,
                        metkaB.removeSuffix("-iz-fajla") to 1f
                    )) {
                        Text(text, Modifier.weight(weight), color = AppColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // A row per difference: title (raw key below it), value in A, value in B ("нет" when absent).
            val row = LazyItemRow(rows, russkoe)
            // Each lazy item is keyed by its row's key, so every key in rows must be distinct.
            items(rows.size, key = { rows[it].key }) { index -> row.renderItem(this, index) }
        }
    }
}

// Первая часть ключа до «-» — прошивка, последняя (если частей больше одной и в ней нет «-») — дрон.
fun firmwareLabel(key: String): String {
    // Example: "abc-1_xyz" splits into ["abc-1", "xyz"], giving "прошивка abc · дрон xyz"; "abc-1"
    // alone has one part, so only the firmware is shown. The drone part is cut to six characters.
    val parts = key.split('_')
    // The last part counts as a drone only when there is more than one part and it has no '-'.
    val drone = parts.last().takeIf { !it.contains('-') && parts.size > 1 }
    return Strings.get("прошивка %s", parts.first().substringBefore('-')) +
        (drone?.let { Strings.get(" · дрон %s", it.take(6)) } ?: "")
}

// Русское название параметра: по полному ключу, по части после последней «|» или до первой «|».
internal fun Session.ru(key: String): String? =
    ParamTranslations.localizeMap(catalog).entries.firstOrNull {
        // The first map entry that matches any of the three forms wins; e.g. key "a|b|c" matches
        // an entry "a|b|c", "c" or "a". With no match the result is null.
        it.key == key || it.key == key.substringAfterLast('|') || it.key == key.substringBefore('|')
    }?.value

/**
 * Shows an empty state with an optional file import when nothing is stored, otherwise the two-pane
 * browser; onGoTo lets the empty state send the user to the Состояние section.
 */
@Composable
fun backupScreen(session: Session, actions: DesktopActions = DesktopActions.DesktopActionsImpl, onGoTo: (MenuSection) -> Unit = {}) {
    val snapshot = session.snapshot
    val droneBackups = session.backups
    val firmwareVersion = session.firmwareVersion
    val backups = remember(snapshot, droneBackups, firmwareVersion) {
        // Each list is reversed from store order so the newest version comes first (names are
        // time stamps). The map is rebuilt when the snapshot, the connected drone's backups (a new
        // or imported one) or the firmware version change.
        session.repository.listBackupDirs().associateWith { session.repository.listBackupNames(it).reversed() }
    }
    // The states are kept as MutableState objects so BackupItemContent can receive and write them;
    // selected holds (group key, version), and null means nothing is chosen.
    val selectedState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val rollbackPromptState = remember { mutableStateOf(false) }
    val selected by selectedState
    var showRollbackPrompt by rollbackPromptState
    // Only exceptions thrown by the file dialog are caught and reported; a null text, when no file
    // is picked, imports nothing.
    fun fromFile() {
        runCatching { actions.otkrytTekst(Strings.get("Бэкап SkyTune")) }
            .onSuccess { text -> text?.let { session.importBackup(it) } }
            .onFailure { session.notify(Strings.get("Бэкап из файла: %s", it.message), error = true) }
    }
    // The import button is enabled only when a storage key is known and the session is not busy.
    val fromFileButton: @Composable () -> Unit = {
        val enabled = session.storageKey != null && !session.isBusy
        outlinedButton(::fromFile, Modifier.testTag("bekap-iz-fajla"), enabled, BackupScreenLambdas.loadButtonLambda)
    }
    if (backups.isEmpty()) {
        InfoCard(Modifier.fillMaxWidth()) {
            emptyState(
                icon = "bekap-snyat",
                title = Strings.get("Бэкапов пока нет"),
                text = Strings.get("Бэкап — копия настроек дрона до правок, из него всё возвращается одной кнопкой. Делается в разделе «Состояние» после снимка; запись в дрон без бэкапа закрыта."),
                actionLabel = Strings.get("Перейти в «Состояние»"),
                onAction = { onGoTo(MenuSection.SOSTOYANIE) }
            )
            // Without a storage key the empty card shows no import button at all.
            if (session.storageKey != null) {
                Row(Modifier.align(Alignment.CenterHorizontally)) { fromFileButton() }
            }
        }
        // Returning here skips the two-pane layout.
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            fromFileButton()
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Groups and versions appear in the map's own order: a header item for each key,
                // then its version rows.
                for ((firmware, versions) in backups) {
                    // Header and version-row keys share one LazyColumn, so they must differ. Row keys
                    // contain "/" and header keys carry the "dron-" prefix.
                    item(key = "dron-$firmware") {
                        InfoCard(Modifier.fillMaxWidth(), highlighted = false) {
                            // The drone's name is used only for the group matching
                            // session.storageKey, since droneInfo belongs to the connected drone.
                            val isActive = firmware == session.storageKey
                            val droneName = session.droneInfo?.nazvanie?.takeIf { isActive }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Falls back to the generic drone icon when no picture is found
                                // for the name.
                                Kartinki.dron(droneName)?.let {
                                    Image(it, contentDescription = null, modifier = Modifier.size(84.dp, 56.dp))
                                } ?: drawIcon("znachki/dron", 56.dp)
                                Column {
                                    Text(droneName ?: Strings.get("Дрон"), color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                    Text(
                                        firmwareLabel(firmware) + (if (isActive) Strings.get(" · подключён") else ""),
                                        color = if (isActive) AppColors.accent else AppColors.textPrimary,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    }
                    // A row per version (tag bekap-<version>); choosing one hides any open rollback prompt.
                    val row = BackupItemContent(versions, firmware, selectedState, rollbackPromptState)
                    items(versions.size, key = { "$firmware/${versions[it]}" }) { index -> row.renderItem(this, index) }
                }
            }
        }
        InfoCard(Modifier.weight(1.6f)) {
            // Copying the delegated value into a local lets the null check smart-cast it.
            val current = selected
            if (current == null) {
                emptyState("dokument", Strings.get("Выберите бэкап"), Strings.get("Слева — бэкапы по дронам, свежие сверху. Здесь будут значения, отличия от дрона и откат."))
                return@InfoCard
            }
            val (firmware, version) = current
            // The backup is read once per selection; null means it could not be read.
            val shown = remember(firmware, version) { session.repository.loadBackup(firmware, version) }
            if (shown == null) {
                Text(Strings.get("Бэкап не читается."), color = AppColors.error)
                return@InfoCard
            }
            val isActiveDrone = firmware == session.storageKey
            // Counts only names present in both the backup and the live values whose values
            // differ; e.g. backup {x=1, y=2, z=3} against live {x=1, y=5} gives 1. For other
            // drones it is null and the line is hidden.
            val differing = if (isActiveDrone) shown.values.count { (name, value) ->
                session.values[name]?.let { it != value } == true
            } else null
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Strings.get("Бэкап %s", version.removeSuffix("-iz-fajla")), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                    if (differing != null) {
                        Text(Strings.get("Отличается от дрона: %s из %s", differing, shown.values.size), color = AppColors.textSecondary)
                    }
                }
                // Nothing happens when exportBackup returns null. Spaces become hyphens: drone
                // "Mini 3" with version "v1" gives "SkyTune-Mini-3-v1.tsv", and without a name
                // "SkyTune-dron-v1.tsv". A success notice appears only when saveTextFile returns
                // true.
                outlinedButton(
                    { session.exportBackup(firmware, version)?.let { body ->
                        val drone = session.droneInfo?.nazvanie?.takeIf { isActiveDrone }
                        val name = "SkyTune-${(drone ?: "dron").replace(' ', '-')}-$version.tsv"
                        runCatching { actions.saveTextFile(Strings.get("Сохранить бэкап"), name, body) }
                            .onSuccess { if (it) session.notify(Strings.get("Бэкап %s сохранён в файл %s", version, name)) }
                            .onFailure { session.notify(Strings.get("Бэкап в файл: %s", it.message), error = true) }
                    } },
                    Modifier.testTag("bekap-v-fajl"),
                    content = BackupScreenLambdas.saveButtonLambda
                )
            }
            // Сравнение с любым другим бэкапом, не только своего дрона. Список — все остальные версии, в их же порядке.
            var compareOpen by remember(firmware, version) { mutableStateOf(false) }
            // Both comparison states are keyed on the selection, so choosing another backup closes
            // the comparison and clears its pick.
            var comparePair by remember(firmware, version) { mutableStateOf<Pair<String, String>?>(null) }
            val others = remember(backups, firmware, version) {
                // Example: {A: [v2, v1], B: [v1]} with A/v2 selected gives [A/v1, B/v1].
                backups.flatMap { entry -> entry.value.map { entry.key to it } }.filter { it != (firmware to version) }
            }
            if (others.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Closing the chip also clears the pick, so reopening starts with no backup
                    // chosen.
                    chip(compareOpen, Strings.get("Сравнить с другим бэкапом"), { compareOpen = !compareOpen; if (!compareOpen) comparePair = null }, Modifier.testTag("sravnit"))
                    if (compareOpen && comparePair == null) Text(Strings.get("выберите, с каким:"), color = AppColors.textSecondary)
                }
                if (compareOpen) {
                    // Each option key is "group/version", and the handler splits it back at its
                    // first '/'.
                    val options = others.map { (fw, v) ->
                        "$fw/$v" to (v.removeSuffix("-iz-fajla") + if (fw != firmware) Strings.get(" · другой дрон") else "")
                    }
                    // With many backups the choice would push the comparison out of the card, so it
                    // scrolls in a band of its own.
                    Column(Modifier.heightIn(max = 132.dp).verticalScroll(rememberScrollState())) {
                    choiceGroup(options, comparePair?.let { "${it.first}/${it.second}" },
                        { key -> comparePair = key.substringBefore('/') to key.substringAfter('/') }, "sravnit-s")
                    }
                }
            }
            // The second backup is reloaded only when the chosen pair changes.
            val other = comparePair?.let { (otherFirmware, otherVersion) ->
                remember(otherFirmware, otherVersion) { session.repository.loadBackup(otherFirmware, otherVersion) }
            }
            // If the second backup cannot be read, the plain value list is shown instead of the
            // comparison.
            if (compareOpen && comparePair != null && other != null) {
                comparisonTable(shown, other, version, comparePair!!.second, session::ru, Modifier.weight(1f))
            } else {
                // Header Параметр / В бэкапе / Сейчас; the drone column is compared (and tinted when
                // it differs) only for the connected drone, otherwise it shows "—".
                val entries = shown.values.entries.toList()
                val row = RowItemContent(entries, isActiveDrone, session)
                LazyColumn(Modifier.weight(1f)) {
                    // The header item comes before the rows, and each value row is keyed by its
                    // parameter name.
                    item(content = BackupScreenLambdas.tableHeaderLambda)
                    items(entries.size, key = { entries[it].key }) { index -> row.renderItem(this, index) }
                }
            }
            // Rollback is offered only for the connected drone's group once a snapshot exists; the
            // button is disabled while busy, and a click opens the prompt only while
            // session.isConnected.
            if (isActiveDrone && session.snapshot != null) {
                if (!showRollbackPrompt) {
                    // Confirming closes the prompt before calling restoreBackup with this version.
                    filledButton({ if (session.isConnected) showRollbackPrompt = true }, Modifier.testTag("otkatit"), !session.isBusy, BackupScreenLambdas.rollbackButtonLambda)
                } else confirmDialog(
                    text = Strings.get("Вернуть в дрон все значения из бэкапа %s?", version),
                    confirmLabel = null,
                    onConfirm = { showRollbackPrompt = false; session.restoreBackup(version) },
                    onDismiss = { showRollbackPrompt = false }
                )
            } else {
                Spacer(Modifier.size(2.dp))
                // Shown in place of the rollback button when the group is not the connected
                // drone's or no snapshot exists.
                Text(Strings.get("Откатить можно только подключённый дрон, с которого снят этот бэкап, и после снимка."), color = AppColors.textSecondary)
            }
        }
    }
}
