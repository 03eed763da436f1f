/*
 * Builds the About screen as one vertically scrolling column of InfoCards. Every card action goes
 * out through DesktopActions, Session or UpdateController, and the screen itself only remembers
 * three pieces of state: the note after copying the journal, the note after saving a report, and
 * whether the OFL text is expanded. The journal card re-reads the session journal's lines when its
 * count changes and keeps the list scrolled to the latest line. The report card combines
 * Session.buildReport with the system line and a timestamp, then hands the text to a save dialog.
 */
package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// Окно «О программе»: версия, мастер, папка данных, журнал действий, отчёт для поддержки,
// сайт и обновления, горячие клавиши, лицензии. Закрывается своей кнопкой и Esc.

/** Системная строка для отчёта: ОС, её версия, архитектура и Java. */
private fun systemLine(): String =
    "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")}), " +
        "Java ${System.getProperty("java.version")}"

/**
 * The close button at the bottom is the only place in this function that calls onClose.
 */
@Composable
internal fun programmeScreen(
    session: Session,
    desktop: DesktopActions,
    dataFolder: File?,
    settings: AppSettings?,
    onOpenMaster: () -> Unit,
    updater: UpdateController,
    onClose: () -> Unit,
) {
    val version = VersionInfo.version
    // Результат последнего действия карточки (копия журнала / сохранение отчёта): текст и ошибка ли.
    var journalNote by remember { mutableStateOf<String?>(null) }
    // The second element is true for an error, which switches the note to the error colour.
    var reportNote by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // When true, the OFL text below the licence list is expanded.
    var showOfl by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).testTag("o-programme"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            Strings.get("Версия %s · настройка параметров дронов DJI по USB", version),
            color = AppColors.textSecondary,
            modifier = Modifier.testTag("versiya"),
        )

        InfoCard(
            Modifier.fillMaxWidth(),
            title = Strings.get("Мастер первого запуска"),
            body = Strings.get("Короткие шаги: закрыть программы DJI, подключить дрон кабелем, сделать снимок и бэкап."),
        ) {
            filledButton(onOpenMaster, Modifier.testTag("otkryt-master"), content = ProgrammeLambdas.openMasterLambda)
        }

        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Язык / Language")) {
            // settings may be null and is passed to the switcher unchanged.
            languageSwitcher(settings)
        }

        InfoCard(
            Modifier.fillMaxWidth(),
            title = Strings.get("Данные программы"),
            body = Strings.get(
                "Снимки, бэкапы, лицензии, журнал и настройки окна — в папке %s. Переустановка программы их не трогает.",
                dataFolder?.absolutePath ?: Strings.get("Документы\\SkyTune"),
            ),
        ) {
            outlinedButton(
                { dataFolder?.let { desktop.openFile(it) } },
                Modifier.testTag("otkryt-papku"),
                enabled = dataFolder != null,
                content = ProgrammeLambdas.openFolderLambda,
            )
        }

        InfoCard(
            Modifier.fillMaxWidth(),
            title = Strings.get("Журнал действий"),
            body = Strings.get("Что и когда делалось с дроном и что в него записано. Если что-то пошло не так — скопируйте журнал и отправьте в поддержку."),
        ) {
            val journal = session.journal
            // journal.count serves as a revision: remember is keyed on it, so getLines is called
            // again only when the count differs at recomposition.
            val revision = journal.count
            val lines = remember(revision) { journal.getLines() }
            if (lines.isEmpty()) {
                emptyState("zhurnal", Strings.get("Журнал пуст"), Strings.get("Здесь появятся подключения, снимки, бэкапы и записи в дрон."))
            } else {
                val listState = rememberLazyListState()
                // Restarts for each new lines list and runs the scroll in this effect's coroutine
                // scope, so a newer list cancels the previous scroll.
                LaunchedEffect(lines) { ScrollToLastItem(listState, lines).startScroll(this) }
                // Rebuilt together with lines, so rows never index into an older list.
                val renderer = remember(lines) { ItemRenderer(lines) }
                LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 220.dp)
                        .clip(RoundedCornerShape(10.dp)).background(AppColors.tile).padding(10.dp)
                        .testTag("zhurnal"),
                    state = listState,
                ) {
                    items(lines.size) { index -> renderer.ItemContent(this, index) }
                }
            }
            // Disabled while the journal is empty. The note stays on screen until this screen
            // leaves composition.
            outlinedButton(
                {
                    desktop.copyToClipboard(journal.text)
                    journalNote = Strings.get("Журнал скопирован: вставьте его в письмо поддержке")
                },
                Modifier.testTag("skopirovat-zhurnal"),
                enabled = lines.isNotEmpty(),
                content = ProgrammeLambdas.copyJournalLambda,
            )
            journalNote?.let { Text(it, color = AppColors.success, fontSize = 13.sp) }
        }

        InfoCard(
            Modifier.fillMaxWidth(),
            title = Strings.get("Отчёт для поддержки"),
            body = Strings.get("Версия, система, дрон (серийник — маской), статус лицензии, значения и журнал — одним файлом. Ключ и файл лицензии в отчёт не попадают."),
        ) {
            outlinedButton(
                {
                    val now = LocalDateTime.now()
                    // The file name has minute precision; a report saved at 14:05 ends in
                    // -1405.txt, while the report text carries seconds.
                    val name = "SkyTune-otchet-${now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"))}.txt"
                    // Building and saving are both inside runCatching, so a failure in either
                    // becomes the error note.
                    runCatching {
                        val text = session.buildReport(
                            version,
                            systemLine(),
                            now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                        )
                        desktop.saveTextFile(Strings.get("Сохранить отчёт"), name, text)
                    }
                        .onSuccess { saved ->
                            if (saved) reportNote = Strings.get("Отчёт сохранён в %s: приложите его к письму в поддержку", name) to false
                        }
                        .onFailure { reportNote = Strings.get("Отчёт: %s", it.message) to true }
                },
                Modifier.testTag("sohranit-otchet"),
                content = ProgrammeLambdas.saveReportLambda,
            )
            reportNote?.let { (text, error) ->
                Text(text, color = if (error) AppColors.error else AppColors.success, fontSize = 13.sp)
            }
        }

        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Сайт и обновления")) {
            // A blank site address shows a placeholder text instead of a link.
            val site = ServerUrls.siteUrl().trim()
            if (site.isEmpty()) {
                Text(Strings.get("Сайт программы появится позже — ссылка будет здесь."), color = AppColors.textSecondary)
            } else {
                Text(
                    site,
                    color = AppColors.accent,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { desktop.openUrl(site) }.testTag("sajt"),
                )
            }
            // The update block is shown whether or not a site address is set.
            BlokObnovlenij(updater, desktop)
        }

        InfoCard(
            Modifier.fillMaxWidth(),
            title = Strings.get("Горячие клавиши"),
            body = Strings.get("Ctrl+1…7 — разделы по порядку меню · F1 — это окно · Esc — закрыть окно поверх экрана · Tab — по кнопкам"),
        )

        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Лицензии")) {
            // One row per pair. Component names go through Strings.get; licence names are shown
            // verbatim except the one that is itself passed through Strings.get.
            for ((what, licence) in listOf(
                Strings.get("Шрифт Manrope") to "SIL Open Font License 1.1",
                Strings.get("Шрифт JetBrains Mono") to "SIL Open Font License 1.1",
                Strings.get("Среда Java (Eclipse Temurin)") to Strings.get("GPL 2.0 с Classpath Exception"),
                Strings.get("jSerialComm (COM-порты)") to "Apache 2.0",
            )) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(what, color = AppColors.textPrimary, fontSize = 14.sp)
                    Text(licence, color = AppColors.textSecondary, fontSize = 14.sp)
                }
            }
            // One button both opens and closes the text, and its label follows showOfl.
            outlinedButton({ showOfl = !showOfl }, Modifier.testTag("tekst-ofl")) {
                Text(if (showOfl) Strings.get("Скрыть текст OFL") else Strings.get("Текст лицензии шрифтов (OFL)"))
            }
            // The licence text slides in and out instead of appearing abruptly.
            AnimatedVisibility(showOfl, content = ProgrammeLambdas.licenseTextLambda)
        }

        // The close button is right-aligned on its own row after all cards.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            outlinedButton(onClose, Modifier.testTag("zakryt-o-programme"), content = ProgrammeLambdas.closeWithEscLambda)
        }
    }
}
