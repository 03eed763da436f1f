package ru.valnodex.dron.okno

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import java.io.File

/**
 * loadSection and saveSection must share this key; changing it loses the stored section.
 */
private const val RAZDEL_KEY = "razdel"

// Screen change: fade in with a short slide from below, fade out quickly.
private val screenTransition: ContentTransform =
    (fadeIn(tween(220, 60)) +
        slideInVertically(tween(280, easing = FastOutSlowInEasing)) { fullHeight -> fullHeight / 20 })
        .togetherWith(
            fadeOut(tween(110)),
        )

/**
 * The last opened menu section, remembered between launches by [MenuSection.name].
 * If nothing is stored or the stored name is unknown, [MenuSection.PODKLYUCHENIE] is used.
 */
fun loadSection(settings: SettingsStore): MenuSection =
    MenuSection.entries.firstOrNull { entry -> entry.name == settings.get(RAZDEL_KEY) }
        ?: MenuSection.PODKLYUCHENIE

fun saveSection(
    settings: SettingsStore,
    section: MenuSection,
) {
    // The enum name is stored, so renaming an entry makes loadSection fall back to PODKLYUCHENIE
    // for a previously saved value.
    settings.set(RAZDEL_KEY, section.name)
}

/**
 * Application root: starts the updater, requests focus and shows the main screen inside the theme.
 */
@Suppress("LongParameterList")
@Composable
fun Prilozhenie(
    seans: Session,
    porty: () -> List<PortInfo> = SpisokPortovRef::loadPorts,
    peretaskivanie: @Composable ((@Composable () -> Unit) -> Unit) = { it() },
    knopkiOkna: @Composable (() -> Unit) = {},
    dialogi: DesktopActions? = DesktopActions.DesktopActionsImpl,
    okno: AppState = remember { AppState() },
    papkaDannyh: File? = null,
    zakrytSrazu: () -> Unit = {},
    proverkaPodklyucheniya: (List<PortInfo>) -> List<CheckResult> = ProveritSistemuRef::checkSystem,
    nastrojki: SettingsStore? = null,
    obnovitel: JournalState = remember { UpdateWindow.createUpdater(papkaDannyh) },
) {
    // Keyed on Unit, so the updater starts once when this composable enters composition; a
    // different obnovitel passed on a later recomposition is not started.
    LaunchedEffect(Unit) { obnovitel.start() }
    // Starts false and is remembered across recompositions; MainScreen gets the holder itself, so
    // it can both read and change it.
    val uiState = remember { mutableStateOf(false) }
    // Requests focus for the window content at start; a failure to get focus is ignored.
    val focusRequester = remember { FocusRequester() }
    // The request runs as an effect, after the first composition is applied, because the requester
    // must already be attached to a focusable node.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Theme {
        MainScreen(
            okno =
                okno,
            seans =
                seans,
            focusRequester =
                focusRequester,
            obnovitel = obnovitel,
            store = nastrojki,
            contentSlot = knopkiOkna,
            rendererSlot = peretaskivanie,
            portsLoader = porty,
            checkRunner = proverkaPodklyucheniya,
            actions = dialogi,
            settingsFile = papkaDannyh,
            onExit = zakrytSrazu,
            uiState = uiState,
        )
    }
}
