/*
 * Draws the connection screen and its port-check section with Compose. Two pieces of remembered
 * state drive it: the port list, replaced by the refresh button or by each finished check through
 * onUpdateList, and the demo model picked from the session catalogue. Actions go to the Session:
 * selectPort for a USB port, applyKey for the demo, disconnect for the device card. Each of these
 * buttons is off while session.isBusy. The check section calls ports and check on a background
 * thread and stores the results in state that the next recomposition reads.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.concurrent.thread

/**
 * Экран подключения: слева — карточка дрона по USB со списком портов и
 * проверкой подключения, справа в одной колонке — демо-дрон и, пока есть
 * связь, сведения о подключённом устройстве.
 */
@Composable
fun connectionScreen(
    session: Session,
    ports: () -> List<PortInfo>,
    check: (List<PortInfo>) -> List<CheckResult> = SystemCheckReference,
    onOpenMaster: () -> Unit = { },
) {
    // ports() runs once, on first composition. After that the list changes only through the
    // refresh button or a finished check, even if a different ports lambda is passed later.
    var portsState by remember { mutableStateOf(ports()) }
    // An empty catalogue leaves nothing chosen. The choice is remembered across recompositions and
    // not reset when the session changes.
    var selectedId by remember { mutableStateOf(session.catalog.models.firstOrNull()?.kod) }

    // The scroll is on the Row, so both columns scroll together, and both take weight 1f, half the
    // width each.
    Row(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Реальный дрон — слева.
        InfoCard(
            title = Strings.get("Дрон по USB"),
            body = Strings.get(
                "Включите дрон без кабеля, подождите 20 секунд, пока он " +
                    "загрузится, и вставьте кабель — SkyTune подключится сам. " +
                    "DJI Fly и DJI Assistant 2 должны быть закрыты.",
            ),
            tag = "usb",
            modifier = Modifier.weight(1f),
        ) {
            // Only the empty-state notice depends on this. The refresh button, the check section
            // and the wizard button are shown either way.
            if (portsState.isEmpty()) {
                // With an empty list the port loop below draws nothing, so this notice takes its
                // place.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    drawIcon("znachki/port-ne-najden", 128.dp)
                    // The same notice appears after a check whose port listing threw, because that
                    // check reports an empty list.
                    Text(
                        Strings.get("Порт дрона не найден"),
                        fontWeight = FontWeight.Bold,
                        color = AppColors.textPrimary,
                    )
                    Text(
                        Strings.get(
                            "Порт появляется на несколько секунд, когда кабель вставляют " +
                                "в уже загрузившийся дрон. Не появился — выключите дрон и " +
                                "повторите: включить без кабеля → 20 секунд → кабель.",
                        ),
                        color = AppColors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            for (port in portsState) {
                // The text's weight leaves the connect button at its natural width at the end of
                // the row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Fields are joined with three spaces. Null fields appear as the text "null".
                    Text(port.name + "   " + port.description + "   " + port.vendorName, modifier = Modifier.weight(1f))
                    // Disabled while the session is busy, the same as the demo and disconnect
                    // buttons.
                    filledButton(
                        { session.selectPort(port.name) },
                        enabled = !session.isBusy,
                        content = EkranPodklyuchenieLambdas.connectButton,
                    )
                }
            }
            // This calls ports() on the UI thread, unlike the check section, which calls it on a
            // worker thread.
            outlinedButton(
                { portsState = ports() },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                content = EkranPodklyuchenieLambdas.refreshPorts,
            )
            // A finished check also replaces portsState, so the list above always shows the ports
            // the last check saw.
            masterConnection(ports, check, onUpdateList = { portsState = it })
            // Only forwards onOpenMaster; with the default empty lambda the button does nothing.
            outlinedButton(
                onOpenMaster,
                modifier = Modifier.testTag("master-otkryt-podklyuchenie"),
                content = EkranPodklyuchenieLambdas.masterFirstRun,
            )
        }

        // Демо-дрон и карточка подключённого устройства — справа, в одной колонке.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            InfoCard(
                title = Strings.get("Демо-дрон"),
                body = Strings.get(
                    "Поддельный дрон в памяти по таблице модели. Всё работает " +
                        "как с настоящим, в железо ничего не уходит.",
                ),
                tag = "demo",
            ) {
                // Options pair each kod with its nazvanie, so selectedId always holds a kod, the
                // same key applyKey receives.
                choiceGroup(
                    options = session.catalog.models.map { drone -> drone.kod to drone.nazvanie },
                    selectedKey = selectedId,
                    onSelect = { selectedId = it },
                    testTag = "demo-model",
                )
                // The button is enabled only when a model is chosen, so an empty catalogue keeps
                // it off; the ?.let guards the same case.
                filledButton(
                    { selectedId?.let(session::applyKey) },
                    modifier = Modifier.fillMaxWidth().testTag("demo-podklyuchit"),
                    enabled = !session.isBusy && selectedId != null,
                    content = EkranPodklyuchenieLambdas.demoDrone,
                )
            }

            // Карточка устройства видна, только пока есть связь.
            session.device?.let { device ->
                InfoCard(title = Strings.get("Подключено"), tag = "svyazat") {
                    Text(Strings.get("Канал: %s", session.chanel))
                    // A null drone means the model was not identified, and a text fallback is
                    // shown instead.
                    val model = session.droneInfo?.nazvanie ?: Strings.get("не опознана по отпечатку — работа по снимку")
                    Text(Strings.get("Модель: %s", model))
                    // With no serial number, the text warns that a license cannot be bound.
                    val sn = device.serialNumber
                        ?: Strings.get("дрон не отдал — лицензию не привязать")
                    Text(Strings.get("Серийный номер: %s", sn))
                    // Hex without leading zeros: a value of 255 is shown as 0xff.
                    Text(
                        Strings.get("Адрес полётника: 0x%s", device.address.toString(16)),
                        color = AppColors.textSecondary,
                    )
                    // One line per entry of device.tables, in list order; an empty list prints
                    // nothing.
                    for (table in device.tables) {
                        // The CRC is printed in hex with no 0x prefix, for example 4660 becomes
                        // "1234".
                        Text(
                            Strings.get(
                                "Таблица %s: crc %s, параметров %s",
                                table.table, table.crc.toString(16), table.count,
                            ),
                            color = AppColors.textSecondary,
                        )
                    }
                    Text(
                        Strings.get("Ключ в хранилище: %s", session.storageKey),
                        color = AppColors.textSecondary,
                    )
                    // If session.device reads null at a later recomposition, the let block does
                    // not run and this whole card disappears.
                    outlinedButton({ session.disconnect() }, enabled = !session.isBusy, content = EkranPodklyuchenieLambdas.disconnectButton)
                }
            }
        }
    }
}

/**
 * Секция проверки подключения: по кнопке заново получает список портов через
 * [ports], прогоняет его через [check] и показывает шаги с пояснениями.
 * Свежий список портов отдаётся в [onUpdateList].
 */
@Composable
fun masterConnection(
    ports: () -> List<PortInfo>,
    check: (List<PortInfo>) -> List<CheckResult>,
    onUpdateList: (List<PortInfo>) -> Unit,
) {
    // Null means no check has run yet. An empty list is a finished check with no steps.
    var checks by remember { mutableStateOf<List<CheckResult>?>(null) }
    // Both checks and checking live only while this section stays in the composition; a worker
    // started earlier writes to the instances it captured.
    var checking by remember { mutableStateOf(false) }

    // clip comes before background, so the surface colour is cut to the rounded corners, and
    // padding comes last, inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppColors.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading is the same before, during and after a check.
        Text(
            Strings.get("Проверка подключения"),
            fontWeight = FontWeight.Bold,
            color = AppColors.textPrimary,
        )
        // A local copy lets the compiler smart-cast away the null. A delegated var like checks
        // cannot be smart-cast.
        val seen = checks
        // A non-null list, even an empty one, leaves the hint and shows the step rows and the
        // closing line.
        if (seen == null) {
            // Проверку ещё не запускали — показываем подсказку.
            Text(
                Strings.get(
                    "Не находится порт? Проверка пройдёт по шагам: " +
                        "закрыты ли программы DJI, видит ли Windows " +
                        "дрон, есть ли драйвер и COM-порт — " +
                        "и подскажет, что сделать.",
                ),
                color = AppColors.textSecondary,
                fontSize = 13.sp,
            )
        } else {
            // Показываем все шаги проверки, а не только первый неудачный.
            for ((step, item) in seen.withIndex()) {
                // The test tag uses the zero-based index, while the visible number is step + 1.
                // For example, tag shag-proverki-0 is shown as "1.". mergeDescendants makes
                // accessibility read the icon and the text as one item.
                Row(
                    modifier = Modifier
                        .testTag("shag-proverki-$step")
                        .semantics(mergeDescendants = true) { },
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Used as an expression with no else, so this when must cover every
                    // CheckState. A new state needs its own icon and colour here.
                    val (icon, color) = when (item.state) {
                        // Each pair sets both the circle tint and the mark's colour, so changing a
                        // pair here changes both.
                        CheckState.OK -> "✓" to AppColors.success
                        CheckState.WARNING -> "✕" to AppColors.error
                        CheckState.PENDING -> "?" to AppColors.idle
                    }
                    // The circle uses the state colour at 14% opacity, behind a mark drawn at full
                    // colour.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(color.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            icon,
                            color = color,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // weight(1f) gives the text column the width left after the icon, so long
                    // details wrap instead of pushing the row wider.
                    Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                        Text(
                            "${step + 1}. ${item.title}",
                            fontWeight = FontWeight.SemiBold,
                            color = AppColors.textPrimary,
                        )
                        // The detail line is left out entirely when it is empty, so there is no
                        // blank gap under the title.
                        if (item.detail.isNotEmpty()) {
                            Text(
                                item.detail,
                                color = AppColors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
            // Shown below the steps only when allChecksPassed(seen) holds; the steps are drawn
            // either way.
            if (allChecksPassed(seen)) {
                Text(
                    Strings.get("Всё в порядке — подключайтесь к порту выше."),
                    color = AppColors.success,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The worker is a daemon thread, so a hung ports() or check() does not keep the JVM from
        // exiting, and leaving the screen does not stop it.
        outlinedButton(
            {
                // Set before the thread starts, so the next recomposition disables the button and
                // a second tap cannot start a parallel check.
                checking = true
                // Проверка идёт в отдельном потоке; кнопка заблокирована до её окончания.
                thread(
                    isDaemon = true,
                    name = "proverka-porta",
                ) {
                    // If listing ports throws, the check still runs, with an empty list, and that
                    // empty list also replaces the list shown above.
                    val nextPorts = runCatching { ports() }.getOrDefault(emptyList())
                    // If check throws, checks becomes null. The section then falls back to the
                    // hint and the "Проверить подключение" label, as if no check had ever run.
                    val nextChecks = runCatching { check(nextPorts) }.getOrNull()
                    // This runs on the worker thread, so onUpdateList receives the fresh list
                    // there, not on the main thread.
                    onUpdateList(nextPorts)
                    // These are Compose state objects written from the worker thread; the write
                    // schedules a recomposition that draws the new steps and label.
                    checks = nextChecks
                    // Cleared last, after the results are stored, so the button comes back only
                    // once the new steps are in place.
                    checking = false
                }
            },
            modifier = Modifier.testTag("proverit-podklyuchenie"),
            // Повторный запуск заблокирован, пока идёт проверка.
            enabled = !checking,
        ) {
            // "Checking" takes priority. Otherwise the label depends on whether any result has
            // been shown yet.
            Text(
                if (checking) Strings.get("Проверяю…")
                else if (seen == null) Strings.get("Проверить подключение")
                else Strings.get("Проверить ещё раз"),
            )
        }
    }
}
