package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.File

/**
 * Показывает экран выбранного раздела меню.
 */
@Composable private fun screenContent(
    session: Session,
    onExit: () -> Unit,
    onNavigate: (MenuSection) -> Unit,
    keys: KeyNavigationController,
    desktop: DesktopActions,
    animatedVisibilityScope: AnimatedContentScope,
    section: MenuSection,
) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    when (section) {
        MenuSection.PODKLYUCHENIE ->
            connectionScreen(session, onExit, onNavigate, keys::otkrytMaster)
        MenuSection.SOSTOYANIE -> drawScreen(session, keys::select)
        MenuSection.PROFILI -> EkranProfili(session, keys::select, desktop)
        MenuSection.PARAMETRY -> EkranParametry(session, keys::select)
        MenuSection.PULT -> EkranPult(session, onExit)
        MenuSection.BEKAPY -> backupScreen(session, desktop, keys::select)
        MenuSection.LICENZIYA -> licenseScreen(session, desktop)
    }
}

private fun hideSidebar(session: Session) = run { session.setVisible(false) }

/** Скрывает окно и переходит в раздел лицензии. */
private fun closeAndShowLicense(session: Session, keys: KeyNavigationController) = run {
    // The session is hidden before the section switch, so the license section is selected with the
    // session already invisible.
    session.setVisible(false)
    keys.select(MenuSection.LICENZIYA)
}

private fun hidePanel(session: Session) = run { session.setVisible(false) }

/**
 * The first callback hides the session and then selects the license section. The second only hides
 * it. Swapping them would send a dismissal to the license screen.
 */
@Composable private fun licenseSection(session: Session, keys: KeyNavigationController) = licenseNeededDialog(
    { closeAndShowLicense(session, keys) },
    { hidePanel(session) },
)

private fun closeDialog(keys: KeyNavigationController) = run { keys.setOpen(false) }

private fun dismissDialog(keys: KeyNavigationController) = run { keys.setOpen(false) }

@Composable private fun fileSection(
    session: Session,
    desktop: DesktopActions,
    masterImage: File?,
    settings: SettingsStore2,
    keys: KeyNavigationController,
    masterJournal: JournalState,
) {
    val openMaster = keys::otkrytMaster
    // The trailing lambda closes through setOpen(false).
    programmeScreen(
        session = session,
        desktop = desktop,
        masterImage = masterImage,
        settings = settings,
        onSelectMaster = openMaster,
        masterJournal = masterJournal,
    ) { dismissDialog(keys) }
}

private fun dismissOverlay(keys: KeyNavigationController) = run { keys.setHovered(false) }

private fun resetPanel(keys: KeyNavigationController) = run { keys.setHovered(false) }
