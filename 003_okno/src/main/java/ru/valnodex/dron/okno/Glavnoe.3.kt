package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File

// ============================================================
//  Главный экран — верхнее меню + левая панель + рабочая область.
// ============================================================

@Composable
internal fun MainScreen(
    appState: AppState,
    pult: PultController,
    focusRequester: FocusRequester,
    journal: JournalState,
    settings: SettingsStore?,
    content: @Composable () -> Unit,
    wrapper: @Composable (@Composable () -> Unit) -> Unit,
    onAction: () -> Unit,
    onNavigate: (MenuSection) -> Unit,
    desktop: DesktopActions,
    file: File,
    onFinish: () -> Unit,
    hiddenUpdate: MutableState<Boolean>,
) {
    // onPreviewKeyEvent sits outside focusable, so hotkeys are seen before any child handles the
    // key, as long as focus is on this box or inside it. focusRequester must come before focusable
    // to attach to it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.windowBackground)
            .drawBackground()
            .onPreviewKeyEvent { event -> handleHotkey(appState, pult, event) }
            .focusRequester(focusRequester)
            .focusable()
            .testTag("koren"),
    ) {
        // Пока открыт любой оверлей, основное содержимое уходит под него
        val overlayShown = pult.licenseRequired || appState.open || appState.hovered || appState.active
        Column(
            modifier = Modifier
                .fillMaxSize()
                .behindOverlay(overlayShown),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the wrapped app content all the width left after content().
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    wrapper {
                        appContent(pult)
                    }
                }
                content()
            }
            // Рабочая область: левое меню + правая область
            // со скруглённым левым-верхним углом
            Row(modifier = Modifier
                .fillMaxSize(),
                verticalAlignment = Alignment.Top) {
                // Keyed on appState, these callbacks stay the same object across recompositions
                // and are rebuilt only when a different AppState is passed.
                Menu(
                    section = appState.selected,
                    onSectionChange = remember(appState) { appState::selectSection },
                    onBelowMenuClick = remember(appState) { { activate(appState) } },
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(topStart = 20.dp))
                        .background(AppColors.contentBackground),
                ) {
                    trackRect(pult.statusField)

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(start = 28.dp,
                                top = 17.dp,
                                end = 28.dp,
                                bottom = 20.dp,
                            ),
                    ) {
                        // Заголовок + статус-строка; тело раздела — ниже.
                        AnimatedContent(
                            targetState = appState.selected,
                            transitionSpec = { enterTransform(this) },
                            label = "zagolovok",
                        ) { section ->
                            sectionTitle(section)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        showStatusLine(pult)
                        Spacer(modifier = Modifier.height(16.dp))
                        // weight(1f) lets the section body fill the height left after the title,
                        // status line and spacers. Title and body are keyed on the same selected
                        // section, so they switch together.
                        AnimatedContent(
                            targetState = appState.selected,
                            modifier = Modifier.weight(1f),
                            transitionSpec = {
                                exitTransform(this)
                            },
                            label = "razdel",
                        ) { selected ->
                            screenContent(pult, onAction, onNavigate, appState, desktop, this, selected)
                        }
                    }
                }
            }
        }
        // Слои: порядок = приоритет. Старшие сверху.
        overlay(
            visible = pult.licenseRequired,
            title = StringResources.text("Нужна лицензия"),
            onDismiss = remember(pult) { { hideSidebar(pult) } },
        ) {
            licenseSection(pult, appState)
        }
        overlay(
            visible = appState.open,
            title = StringResources.text("О программе"),
            onDismiss = remember(appState) { { dismissOverlay(appState) } },
        ) {
            fileSection(pult, desktop, file, settings, appState, journal)
        }
        overlay(
            visible = appState.hovered,
            title = StringResources.text("Идёт работа с дроном"),
            onDismiss = remember(appState) { { unlockPanel(appState) } },
        ) {
            workStatus(appState, onFinish)
        }
        overlay(
            visible = appState.active,
            title = StringResources.text("Мастер первого запуска"),
            onDismiss = remember(appState) { appState::closeMaster },
        ) {
            masterSection(settings, onAction, onNavigate, appState)
        }
        // The update notice needs an installer, no hide flag for this session, and a version other
        // than the one saved as skipped. With no settings store, no version counts as skipped.
        val updateState = journal.updateState()
        val installer = (updateState as? UpdateState.HasInstaller)
        val skippedVersion = settings?.readString("skrytaya_versiya_obnovleniya")
        val showUpdate = installer != null
            && !readFlag(hiddenUpdate)
            && installer.installer.version != skippedVersion
        // With no installer the title gets an empty version, but showUpdate is then false, so this
        // title is never shown.
        overlay(
            visible = showUpdate,
            title = StringResources.text("Доступна версия %s", installer?.installer?.version ?: ""),
            onDismiss = remember { { hideUpdateNotice(hiddenUpdate) } },
        ) {
            updateNotice(installer, appState, settings, hiddenUpdate)
        }
    }
}
