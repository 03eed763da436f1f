package ru.valnodex.dron.okno

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import ru.valnodex.dron.BackupSnapshot

@Composable
private fun comparisonTable(
    a: BackupSnapshot,
    b: BackupSnapshot,
    metkaA: String,
    metkaB: String,
    russkoe: (String) -> String?,
    modifier: Modifier
) {
    // Recomputed only when either snapshot changes, not on every recomposition.
    val rows = remember(a, b) { diffBackups(a, b) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Differing firmware or model can rename parameters, so a row may show as different when
        // only its name changed.
        if (!sameSource(a, b)) {
            Text(
                Strings.get("Бэкапы сняты с разных прошивок или моделей: часть параметров может называться иначе."),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Theme.colors.warningBackground).padding(10.dp),
                color = Theme.colors.warningColor
            )
        }
        Text(
            if (rows.isEmpty()) Strings.get("Бэкапы совпадают: %s значений одинаковы.", a.values.size)
            else Strings.get("Отличий: %s", rows.size),
            Modifier.testTag("itog-sravneniya"),
            color = if (rows.isEmpty()) Theme.colors.accentColor else Theme.colors.mutedColor,
            fontWeight = FontWeight.SemiBold
        )
        LazyColumn(Modifier.weight(1f)) {
            item {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Theme.colors.itemBackground).padding(6.dp)) {
                    for ((text, weight) in listOf(
                        Strings.get("Параметр") to 2.2f,
                        metkaA.removeSuffix("-iz-fajla") to 1f,
                        metkaB.removeSuffix("-iz-fajla") to 1f
                    )) {
                        Text(text, Modifier.weight(weight), color = Theme.colors.textColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            items(rows, key = { it.key }) { row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp)) {
                    // Without a Russian title, the raw key is shown.
                    Text(russkoe(row.key) ?: row.key, Modifier.weight(2.2f), fontSize = 13.sp)
                    Text(row.valueA.toString(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(row.valueB.toString(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// Первая часть ключа до «-» — прошивка, последняя (если частей больше одной и в ней нет «-») — дрон.
fun firmwareLabel(key: String): String {
    val parts = key.split('_')
    // The key is split on "_", not "-". The last part counts as a drone only if there are at least
    // two parts and that part has no "-". For example, "4.5-rc_ABCDEFGH" shows firmware "4.5" and
    // drone "ABCDEF", cut to six characters. "4.5-rc" alone shows no drone.
    val drone = parts.last().takeIf { !it.contains('-') && parts.size > 1 }
    return Strings.get("прошивка %s", parts.first().substringBefore('-')) +
        (drone?.let { Strings.get(" · дрон %s", it.take(6)) } ?: "")
}

// Русское название параметра: по полному ключу, по части после последней «|» или до первой «|».
private fun Session.ru(key: String): String? =
    paramTitles(schema()).entries.firstOrNull {
        // The first entry in map order that matches any of the three forms wins. For a key without
        // "|", both substring forms equal the whole key.
        it.key == key || it.key == key.substringAfterLast('|') || it.key == key.substringBefore('|')
    }?.value

@Composable
fun backupScreen(session: Session, actions: DesktopActions = DesktopActions.Instance, onGoTo: (MenuSection) -> Unit = {}) {
    val snapshot = session.snapshot()
    val profile = session.profile()
    val firmwareVersion = session.firmware().version()
    val backups = remember(snapshot, profile, firmwareVersion) {
        // Each list is reversed from store order so the newest version comes first. The map is
        // rebuilt only when the snapshot, profile or firmware version changes.
        session.store().keys().associateWith { session.store().get(it).reversed() }
    }
    var selected by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showRollbackPrompt by remember { mutableStateOf(false) }
    fun fromFile() {
        // A null text from the dialog imports nothing. Any exception becomes an error notice
        // instead of leaving the screen.
        runCatching { actions.openTextFile(Strings.get("Бэкап SkyTune")) }
            .onSuccess { text -> text?.let { session.importBackup(it) } }
            .onFailure { session.notify(Strings.get("Бэкап из файла: %s", it.message), error = true) }
    }
    val fromFileButton: @Composable () -> Unit = {
        val enabled = session.file() != null && !session.isDirty()
        outlinedButton(::fromFile, Modifier.testTag("bekap-iz-fajla"), enabled) {
            Text(Strings.get("Бэкап из файла…"))
        }
    }
    if (backups.isEmpty()) {
        infoCard(Modifier.fillMaxWidth()) {
            emptyState(
                symbol = "bekap-snyat",
                title = Strings.get("Бэкапов пока нет"),
                subtitle = Strings.get("Бэкап — копия настроек дрона до правок, из него всё возвращается одной кнопкой. Делается в разделе «Состояние» после снимка; запись в дрон без бэкапа закрыта."),
                actionLabel = Strings.get("Перейти в «Состояние»"),
                onAction = { onGoTo(MenuSection.SOSTOYANIE) }
            )
            if (session.file() != null) {
                Row(Modifier.align(Alignment.CenterHorizontally)) { fromFileButton() }
            }
        }
        // The two-pane layout is not drawn when there are no backups.
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            fromFileButton()
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                for ((firmware, versions) in backups) {
                    // Header and chip keys share one LazyColumn, so they must differ. Chip keys
                    // contain "/" and header keys carry the "dron-" prefix.
                    item(key = "dron-$firmware") {
                        infoCard(Modifier.fillMaxWidth(), highlighted = false) {
                            val isActive = firmware == session.activeKey()
                            // The drone name and picture are used only for the connected drone's
                            // card.
                            val droneFile = session.droneInfo()?.name?.takeIf { isActive }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Kartinki.dron(droneFile)?.let {
                                    Image(it, contentDescription = null, modifier = Modifier.size(84.dp, 56.dp))
                                } ?: icon("znachki/dron", 56.dp)
                                Column {
                                    Text(droneFile ?: Strings.get("Дрон"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                    Text(
                                        firmwareLabel(firmware) + (if (isActive) Strings.get(" · подключён") else ""),
                                        color = if (isActive) Theme.colors.accentColor else Theme.colors.textColor,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    }
                    items(versions, key = { "$firmware/$it" }) { version ->
                        chip(selected == (firmware to version), version.removeSuffix("-iz-fajla"), {
                            selected = firmware to version
                            // Choosing another version hides any open rollback prompt.
                            showRollbackPrompt = false
                        }, Modifier.fillMaxWidth())
                    }
                }
            }
        }
        infoCard(Modifier.weight(1.6f)) {
            val current = selected
            if (current == null) {
                emptyState("dokument", Strings.get("Выберите бэкап"), Strings.get("Слева — бэкапы по дронам, свежие сверху. Здесь будут значения, отличия от дрона и откат."))
                return@infoCard
            }
            val (firmware, version) = current
            // Re-read only when the selection changes. Null means the stored backup could not be
            // read.
            val shown = remember(firmware, version) { session.store().find(firmware, version) }
            if (shown == null) {
                Text(Strings.get("Бэкап не читается."), color = Theme.colors.errorColor)
                return@infoCard
            }
            val isActiveDrone = firmware == session.activeKey()
            // Only the connected drone is counted. Parameters the drone does not report are not
            // counted as differing. Values are compared as Double.
            val differing = if (isActiveDrone) shown.values.count { (name, value) ->
                session.droneValues()[name]?.let { it != value.toDouble() } == true
            } else null
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Strings.get("Бэкап %s", version.removeSuffix("-iz-fajla")), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Theme.colors.mutedColor)
                    if (differing != null) {
                        Text(Strings.get("Отличается от дрона: %s из %s", differing, shown.values.size), color = Theme.colors.textColor)
                    }
                }
                outlinedButton(
                    { session.exportBackup(firmware, version)?.let { body ->
                        val drone = session.droneInfo()?.name?.takeIf { isActiveDrone }
                        // Only spaces in the drone name become "-". A drone "My Quad" with version
                        // "v3" gives "SkyTune-My-Quad-v3.tsv".
                        val name = "SkyTune-${(drone ?: "dron").replace(' ', '-')}-$version.tsv"
                        runCatching { actions.saveTextFile(Strings.get("Сохранить бэкап"), name, body) }
                            .onSuccess { if (it) session.notify(Strings.get("Бэкап %s сохранён в файл %s", version, name)) }
                            .onFailure { session.notify(Strings.get("Бэкап в файл: %s", it.message), error = true) }
                    } },
                    Modifier.testTag("bekap-v-fajl")
                ) {
                    Text(Strings.get("Бэкап в файл…"))
                }
            }
            // Сравнение с любым другим бэкапом, не только своего дрона. Список — все остальные версии, в их же порядке.
            var compareOpen by remember(firmware, version) { mutableStateOf(false) }
            // Both are keyed on the shown backup, so picking another backup closes the comparison
            // and drops the chosen pair.
            var comparePair by remember(firmware, version) { mutableStateOf<Pair<String, String>?>(null) }
            val others = remember(backups, firmware, version) {
                // Every other backup from every drone, keeping the map order and the newest-first
                // order inside each drone. The current pair is excluded so a backup is never
                // compared with itself.
                backups.flatMap { entry -> entry.value.map { entry.key to it } }.filter { it != (firmware to version) }
            }
            if (others.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Closing the comparison also clears the pair, so reopening asks for a choice
                    // again.
                    chip(compareOpen, Strings.get("Сравнить с другим бэкапом"), { compareOpen = !compareOpen; if (!compareOpen) comparePair = null }, Modifier.testTag("sravnit"))
                    if (compareOpen && comparePair == null) Text(Strings.get("выберите, с каким:"), color = Theme.colors.textColor)
                }
                if (compareOpen) {
                    val options = others.map { (fw, v) ->
                        "$fw/$v" to (v.removeSuffix("-iz-fajla") + if (fw != firmware) Strings.get(" · другой дрон") else "")
                    }
                    choiceGroup(options, comparePair?.let { "${it.first}/${it.second}" },
                        { degree -> comparePair = degree.substringBefore('/') to degree.substringAfter('/') }, "sravnit-s")
                }
            }
            val other = comparePair?.let { (otherFirmware, otherVersion) ->
                remember(otherFirmware, otherVersion) { session.store().find(otherFirmware, otherVersion) }
            }
            if (compareOpen && comparePair != null && other != null) {
                // The condition above has already checked that comparePair is not null.
                comparisonTable(shown, other, version, comparePair!!.second, session::ru, Modifier.weight(1f))
            } else {
                LazyColumn(Modifier.weight(1f)) {
                    item {
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Theme.colors.itemBackground).padding(6.dp)) {
                            Text(Strings.get("Параметр"), Modifier.weight(2.2f), color = Theme.colors.textColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    items(shown.values.entries.toList(), key = { it.key }) { (name, value) ->
                        val droneNow = if (isActiveDrone) session.droneValues()[name] else null
                        // A parameter missing on the drone is not highlighted as changed.
                        val changed = droneNow != null && droneNow != value
                        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp)) {
                            Text(session.ru(name) ?: name, Modifier.weight(2.2f), fontSize = 13.sp)
                            Text(value.toString(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                                color = if (changed) Theme.colors.warningColor else Theme.colors.textColor)
                            // The drone column exists only for the connected drone. It shows "—"
                            // when the drone lacks the parameter.
                            if (isActiveDrone) Text(droneNow?.toString() ?: "—", Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                                color = if (changed) Theme.colors.warningColor else Theme.colors.textColor)
                        }
                    }
                }
            }
            // Rollback is offered only for the connected drone's own backups, and only once a
            // rollback snapshot exists.
            if (isActiveDrone && session.rollbackSnapshot() != null) {
                if (!showRollbackPrompt) {
                    // The button is disabled while there are unsaved edits. A click opens the
                    // prompt only while connected.
                    filledButton({ if (session.isConnected()) showRollbackPrompt = true }, Modifier.testTag("otkatit"), !session.isDirty()) {
                        Text(Strings.get("Откатить весь дрон к бэкапу"))
                    }
                } else confirmDialog(
                    text = Strings.get("Вернуть в дрон все значения из бэкапа %s?", version),
                    confirmLabel = null,
                    onConfirm = { showRollbackPrompt = false; session.restoreBackup(version) },
                    onDismiss = { showRollbackPrompt = false }
                )
            } else {
                Spacer(Modifier.size(2.dp))
                Text(Strings.get("Откатить можно только подключённый дрон, с которого снят этот бэкап, и после снимка."), color = Theme.colors.textColor)
            }
            // Totals appear only when a profile is loaded.
            session.profile()?.let { totals(it) }
        }
    }
}
