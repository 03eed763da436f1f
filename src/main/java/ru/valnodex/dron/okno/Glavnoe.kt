/*
 * Builds the desktop window of the drone settings tool in Compose: startup checks and session
 * wiring in main, then a restored and persisted undecorated window, then the main screen of
 * header, side menu, animated section body and stacked overlay layers. Control passes from main
 * through ApplicationWindows and Prilozhenie to MainScreen. MainScreen reads observable state from
 * Session (busy, license, device, status) and from KeyNavigationController (selected section, open
 * dialogs, close request). Layers open and close by setting flags on those two objects, so
 * whichever code sets a flag makes the matching layer appear on the next recomposition. Helper
 * functions fit the restored window size and position to the screens.
 */
package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.draw.blur
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import ru.valnodex.dron.DataRepository
import ru.valnodex.dron.LicenseManager
import java.io.File
import kotlin.math.roundToInt

/**
 * The outer box keeps a fixed 3 dp strip whether or not the bar is shown, so the content below
 * does not shift when work starts or stops; the bar fades in over 150 ms and out over 400 ms.
 */
@Composable
private fun workIndicator(visible: Boolean) {
    Box(Modifier.fillMaxWidth().height(3.dp)) {
        AnimatedVisibility(
            visible,
            enter = fadeIn(animationSpec = tween(150)),
            exit  = fadeOut(animationSpec = tween(400))
        ) {
            LinearProgressIndicator(modifier = Modifier.fillMaxSize())
        }
    }
}

/* Шапка с логотипом и заголовком. */
@Composable
private fun header(session: Session) {
    // From left to right: logo, the title pair, a 10 dp gap, then the drone picture (only when an
    // image is found for a connected device) and the connection chip.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        drawIcon("logo", 40.dp)

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("SkyTune", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                Strings.get("Настройка параметров DJI"),
                color = AppColors.chromeTextMuted,
                fontSize = 12.sp
            )
        }

        Spacer(Modifier.width(10.dp))
        KartinkaDrona(session)
        PlashkaDrona(session)
    }
}

/**
 * A 46 by 40 dp caption button showing one glyph; the tag becomes its test tag, so each window
 * button can be found by its own name.
 */
@Composable
private fun KnopkaOkna(znak: String, tag: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(46.dp, 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = null,
                indication = ColorIndication.Defaults.light,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            znak,
            color = AppColors.chromeText,
            fontSize = 16.sp,
        )
    }
}

/**
 * Чистая функция подгонки размера окна под экран.
 * [maxW] / [maxH]: null или 0 означает "не зажимаем".
 * Предел не опускается ниже 640x400.
 */
fun clampWindowSize(
    w: Int, h: Int,
    maxW: Int?, maxH: Int?,
): Pair<Int, Int> =
    (if (maxW != null && maxW > 0) w.coerceAtMost(maxOf(maxW, 640)) else w) to
        (if (maxH != null && maxH > 0) h.coerceAtMost(maxOf(maxH, 400)) else h)

/**
 * Чистая функция "впихивания" прямоугольника [x,y,w,h] в прямоугольник [rectangle].
 * null rectangle — оставляем входные координаты.
 */
fun keepInRectangle(x: Int, y: Int, w: Int, h: Int, rectangle: Rectangle?): Pair<Int, Int> {
    // A null rectangle, as when the screen bounds could not be read, leaves the saved position as
    // it is.
    if (rectangle == null) return x to y
    // Each axis is clamped between the rectangle's start and its far edge minus the window size;
    // with x 0, width 1920 and w 1280, a saved x of 1000 becomes 640. When the window is wider
    // than the rectangle, maxOf makes the upper bound equal the start, so the window is pinned to
    // that edge.
    val cx = x.coerceIn(rectangle.x, maxOf(rectangle.x, rectangle.x + rectangle.width - w))
    val cy = y.coerceIn(rectangle.y, maxOf(rectangle.y, rectangle.y + rectangle.height - h))
    return cx to cy
}

/**
 * Виден ли прямоугольник [x,y,w,h] хотя бы частично на каком-нибудь
 * устройстве-экране. Нужно минимум 120x60 пикселей перекрытия.
 */
fun isVisibleOnScreen(x: Int, y: Int, w: Int, h: Int): Boolean {
    // Любая ошибка доступа к графической среде даёт false.
    return runCatching {
        val rect = Rectangle(x, y, w, h)
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // One screen is enough, but the overlap must be at least 120 by 60 pixels on that single
        // screen; for example, a window reaching only 100 pixels onto a monitor does not count for
        // that monitor.
        ge.screenDevices.any { dev ->
            val r = dev.defaultConfiguration.bounds.intersection(rect)
            !r.isEmpty && r.width >= 120 && r.height >= 60
        }
    }.getOrDefault(false)
}

/**
 * Order matters here: the integrity check and the self-check mode both end the process before any
 * settings, session or window exist, the language is loaded before any string is built, and port
 * auto-connect starts before the window opens.
 */
fun main(args: Array<String>) {
    // Проверка безопасности до открытия окон.
    val check = IntegrityChecker.check()
    if (!check.ok) {
        // A failed check prints all listed problems on one line and exits with status 1.
        System.err.println("Security check failed: ${check.problems.joinToString()}")
        kotlin.system.exitProcess(1)
    }

    // With --samoproverka as the first argument, the process runs the self-check with the optional
    // second argument and exits with its result as the status code; no window is opened.
    if (args.firstOrNull() == "--samoproverka") {
        kotlin.system.exitProcess(runSelfCheck(args.getOrNull(1)))
    }

    val store = SettingsStore.createDefault()
    val settings = AppSettings(store)
    LanguageManager.loadLanguage(settings)
    // The same SettingsStore backs the settings, the data repository, the licenses, the action
    // log, the profiles and the favorites.
    val session = Session(
        catalog = CatalogData.loadDefault(),
        repository = DataRepository(store),
        licenses = LicenseManager(store),
        demoSink = ChunkBuffer(),
        journal = ActionLog(store),
        profileRepository = ProfileStore(store),
        favorites = FavoritesStore(store),
    )
    session.licenseActivator = DvizhokSoedineniya()
    // The controller starts on the section saved by the previous run and writes each newly
    // selected section back through applyOption, so loadSection finds it on the next launch.
    val keyboardController = KeyNavigationController(menuSection = loadSection(settings), onSelect = { applyOption(settings, it) }, masterFlags = MasterFlagStore(settings))

    // Auto-connect starts here, outside composition, so the session may already hold a device by
    // the time the header first draws.
    session.createPortSelector().startAutoConnect()

    // The application keeps running until exitApp calls exitApplication on this scope, which is
    // passed down to the window.
    application {
        ApplicationWindows(
            settings = settings,
            session = session,
            controller = keyboardController,
            store = store,
            scope = this,
        )
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readColor(state: State<Color>): Color = state.value

private fun readFloat(state: State<Float>): Float = state.value

private fun readDimension(state: State<Float>): Float = state.value

private fun readTintColor(state: State<Color>): Color = state.value

private fun noOp() { /* noop */ }

@Composable
private fun appContent(session: Session) {
    header(session)
}

/**
 * The about layer is opened only by setting the controller's open flag; MainScreen shows the layer
 * when it sees the flag.
 */
private fun activate(controller: KeyNavigationController) {
    controller.open = true
}

/**
 * The title and the section body both switch with the shared screenTransition.
 */
private fun enterTransform(scope: AnimatedContentTransitionScope<MenuSection>): ContentTransform =
    screenTransition

private fun exitTransform(scope: AnimatedContentTransitionScope<MenuSection>): ContentTransform =
    screenTransition

// ============================================================
//  Главный экран — верхнее меню + левая панель + рабочая область.
// ============================================================

@Composable
internal fun MainScreen(
    appState: KeyNavigationController,
    session: Session,
    focusRequester: FocusRequester,
    updater: UpdateController,
    settings: AppSettings?,
    windowButtons: @Composable () -> Unit,
    dragArea: @Composable (@Composable () -> Unit) -> Unit,
    ports: () -> List<PortInfo>,
    check: (List<PortInfo>) -> List<CheckResult>,
    desktop: DesktopActions,
    dataFolder: File?,
    onCloseNow: () -> Unit,
    hiddenUpdate: MutableState<Boolean>,
) {
    // The root box takes key focus, so Esc reaches hideUpdateOnEscape through onPreviewKeyEvent
    // before any child sees it; its focusRequester is the one Prilozhenie requests at start.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.windowBackground)
            .patternBackground()
            .onPreviewKeyEvent { event -> hideUpdateOnEscape(event, updater, settings, hiddenUpdate) }
            .focusRequester(focusRequester)
            .focusable()
            .testTag("koren"),
    ) {
        // Пока открыт любой оверлей, основное содержимое уходит под него
        val overlayShown = session.licenseRequired || appState.open || appState.closeRequested || appState.active
        // Focus comes back to the window root when a layer opens or closes, as the control that
        // held it may be gone.
        LaunchedEffect(overlayShown) { runCatching { focusRequester.requestFocus() } }
        // Only the column holding the header and the work area is blurred while a layer is shown;
        // the layers are later siblings in the box and stay sharp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .behindOverlay(overlayShown),
        ) {
            // The 64 dp top row holds the app header inside the drag area, with the window buttons
            // at the right end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the wrapped app content all the width left after windowButtons().
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    // dragArea wraps the header so the undecorated window can be moved by dragging
                    // it; by default it only calls its content.
                    dragArea {
                        appContent(session)
                    }
                }
                windowButtons()
            }
            // Рабочая область: левое меню + правая область
            // со скруглённым левым-верхним углом
            Row(modifier = Modifier
                .fillMaxSize(),
                verticalAlignment = Alignment.Top) {
                // The callbacks are remembered per appState, so the same lambda instances reach
                // the menu on each recomposition: picking a row calls appState.select, and the
                // about row opens the about layer.
                Menyu(
                    razdel = appState.selected,
                    onVybor = remember(appState) { appState::select },
                    onOProgramme = remember(appState) { { activate(appState) } },
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(topStart = 20.dp))
                        .background(AppColors.contentBackground),
                ) {
                    // The progress strip sits above the padded area and shows while the session
                    // reports that it is busy.
                    workIndicator(session.isBusy)

                    // The title and the body animate separately on the same selected section,
                    // while the status line between them stays in place.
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
                            GlavnoeSingletons.statusSlot(this, section)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        showStatusLine(session)
                        Spacer(modifier = Modifier.height(16.dp))
                        // weight(1f) gives the section body all the height left under the title
                        // and status line; screenContent supplies the body for each section.
                        AnimatedContent(
                            targetState = appState.selected,
                            modifier = Modifier.weight(1f),
                            transitionSpec = {
                                exitTransform(this)
                            },
                            label = "razdel",
                        ) { selected ->
                            screenContent(session, ports, check, appState, desktop, this, selected)
                        }
                    }
                }
            }
        }
        // Слои: порядок = приоритет. Старшие сверху.
        overlay(
            visible = session.licenseRequired,
            title = Strings.get("Нужна лицензия"),
            onDismiss = remember(session) { { hidePanel(session) } },
            framed = false,
        ) {
            // From the license layer the user can either go to the license section or just close
            // the layer; both clear licenseRequired.
            licenseSection(session, appState)
        }
        // The about layer shows whenever appState.open is set, as both the menu's about row and
        // the update banner's update button do.
        overlay(
            visible = appState.open,
            title = Strings.get("О программе"),
            onDismiss = remember(appState) { { dismissDialog(appState) } },
        ) {
            // The about screen gets the updater and the wizard opener; its close callback clears
            // appState.open.
            fileSection(session, desktop, dataFolder, settings, appState, updater)
        }
        // Shown when a close was asked for while the session was busy (see onClickOrRun);
        // dismissing it keeps the window open by clearing closeRequested.
        overlay(
            visible = appState.closeRequested,
            title = Strings.get("Идёт работа с дроном"),
            onDismiss = remember(appState) { { resetPanel(appState) } },
            framed = false,
        ) {
            // Keep open clears the close flag; close now calls onCloseNow, which
            // ApplicationWindows wires to exitApp.
            exitDialogContent(appState, onCloseNow)
        }
        // The first-run wizard layer, shown while appState.active is set.
        overlay(
            visible = appState.active,
            title = Strings.get("Мастер первого запуска"),
            onDismiss = remember(appState) { appState::zakrytMaster },
            framed = false,
        ) {
            masterWindowContent(settings, ports, check, appState)
        }
        // The update layer is composed last, so it is drawn above every other layer when several
        // are visible at once.
        val updateState = updater.state
        val installer = (updateState as? UpdateState.Available)
        val skippedVersion = settings?.getValue("skrytaya_versiya_obnovleniya")
        // The banner shows only for an available update that was neither hidden in this run nor
        // skipped; if the stored skipped version equals the offered one it stays hidden, while a
        // later offer with a different version shows again.
        val showUpdate = installer != null
            && !readFlag(hiddenUpdate)
            && installer.update.version != skippedVersion
        overlay(
            visible = showUpdate,
            title = Strings.get("Доступна версия %s", installer?.update?.version ?: ""),
            onDismiss = remember { { dismissUpdateBanner(hiddenUpdate) } },
        ) {
            updateBanner(installer, appState, settings, hiddenUpdate)
        }
    }
}

/**
 * Settings key for the last selected menu section, shared by loadSection and saveSection.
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
fun loadSection(settings: AppSettings): MenuSection =
    MenuSection.entries.firstOrNull { entry -> entry.name == settings.getValue(RAZDEL_KEY) }
        ?: MenuSection.PODKLYUCHENIE

fun saveSection(
    settings: AppSettings,
    section: MenuSection,
) {
    // Stores the enum name, so renaming a MenuSection entry makes the old stored value unknown,
    // and loadSection then falls back to PODKLYUCHENIE.
    settings.setValue(RAZDEL_KEY, section.name)
}

/**
 * Application root: starts the updater, requests focus and shows the main screen inside the theme.
 */
@Suppress("LongParameterList")
@Composable
fun Prilozhenie(
    seans: Session,
    porty: () -> List<PortInfo> = SpisokPortovRef,
    peretaskivanie: @Composable ((@Composable () -> Unit) -> Unit) = { it() },
    knopkiOkna: @Composable (() -> Unit) = {},
    dialogi: DesktopActions = DesktopActions.DesktopActionsImpl,
    okno: KeyNavigationController = remember { KeyNavigationController() },
    papkaDannyh: File? = null,
    zakrytSrazu: () -> Unit = {},
    proverkaPodklyucheniya: (List<PortInfo>) -> List<CheckResult> = ProveritSistemuRef,
    nastrojki: AppSettings? = null,
    obnovitel: UpdateController = remember { createUpdater(papkaDannyh) },
) {
    // The update check starts once when the app is first composed, not on each recomposition; the
    // default updater is built from papkaDannyh, which is declared before it for that reason.
    LaunchedEffect(Unit) { obnovitel.startCheck() }
    // hiddenUpdate lives only in memory: Позже, Обновить and Esc hide the banner until the next
    // launch, while Пропустить also stores the version in settings.
    val hiddenUpdate = remember { mutableStateOf(false) }
    // Requests focus for the window content at start; a failure to get focus is ignored.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Theme {
        MainScreen(
            appState =
                okno,
            session =
                seans,
            focusRequester =
                focusRequester,
            updater = obnovitel,
            settings = nastrojki,
            windowButtons = knopkiOkna,
            dragArea = peretaskivanie,
            ports = porty,
            check = proverkaPodklyucheniya,
            desktop = dialogi,
            dataFolder = papkaDannyh,
            onCloseNow = zakrytSrazu,
            hiddenUpdate = hiddenUpdate,
        )
    }
}

/**
 * There is no image without a connected device; when img is null for any reason, the picture fades
 * out.
 */
@Composable
private fun KartinkaDrona(seans: Session) {
    // Картинка берётся только при подключённом устройстве
    val img: ImageBitmap? = seans.device?.let { Kartinki.dron(seans.droneInfo?.nazvanie) }
    AnimatedVisibility(
        visible = img != null,
        enter = fadeIn(animationSpec = tween(250)),
        exit = fadeOut(animationSpec = tween(150)),
    ) {
        // DronePicture checks img for null again because AnimatedVisibility keeps composing its
        // content during the fade-out, when img may already be null.
        DronePicture(img, seans, this)
    }
}

@Composable
private fun PlashkaDrona(seans: Session) {
    val conn = seans.device
    val paused = seans.isDemo
    // When the model is not identified, a translated placeholder is used in both device labels.
    val model = seans.droneInfo?.nazvanie ?: Strings.get("дрон не опознан")

    // Цвет точки и подпись по состоянию подключения
    val (dot, text) = when {
        // The device is checked first, so the demo label shows only while a device is connected
        // and demo mode is on; with no device, the chip always reads not connected.
        conn == null -> Pair(
            Color(0xFF8A97AD),
            Strings.get("Не подключено")
        )
        paused -> Pair(
            AppColors.demo,
            Strings.format("ДЕМО · %s — в дрон ничего не уходит", model)
        )
        else -> Pair(
            Color(0xFF34D399),
            Strings.format("%s · USB · подключён", model)
        )
    }
    // The dot changes colour over 350 ms instead of switching at once.
    val dotColor by animateColorAsState(dot, animationSpec = tween(350), label = "tochka")
    // animateContentSize lets the chip grow or shrink smoothly as the label length changes.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(AppColors.chipBackground)
            .animateContentSize(
                animationSpec = tween(300, easing = FastOutSlowInEasing),
            )
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("plashka-drona"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(10.dp).clip(CircleShape).background(dotColor),
        )
        // The label cross-fades between texts; the transition lambda is remembered, so a new one
        // is not built on each recomposition.
        AnimatedContent(
            targetState = text,
            transitionSpec = remember<AnimatedContentTransitionScope<String>.() -> ContentTransform> {
                { fadeIn() togetherWith fadeOut() }
            },
            label = "plashka",
        ) { shown ->
            Text(shown, color = AppColors.chromeText)
        }
    }
}

/**
 * The side menu: a capsule behind the selected row that springs to it, one selectable row per
 * MenuSection in declaration order, and an about row pinned to the bottom. Each row writes its top
 * and height into bounds once it is laid out, and the capsule reads the entry for the current
 * section.
 */
@Composable
private fun Menyu(
  razdel: MenuSection,
  onVybor: (MenuSection) -> Unit,
  onOProgramme: () -> Unit,
) {
  /** Границы (верх, высота) пункта — для анимируемой под него капсулы. */
  val bounds = remember { mutableStateMapOf<MenuSection, Pair<Float, Float>>() }

  // density converts the capsule's pixel height into dp.
  val density = LocalDensity.current
  Column(
    modifier = Modifier
      .width(232.dp)
      .fillMaxHeight()
      .padding(12.dp),
  ) {
    // Пункты навигации с капсулой выбора: она плавно едет за активным пунктом.
    Box(modifier = Modifier.fillMaxWidth()) {
      // No capsule is drawn until the selected row has been positioned: on the first frame bounds
      // is empty, and the write from onGloballyPositioned triggers the recomposition that draws
      // the capsule.
      bounds[razdel]?.let { (верх, высота) ->
        val анимВерха = animateFloatAsState(
          targetValue = верх,
          animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
          label = "kapsula-y",
        )
        val анимВысоты = animateFloatAsState(
          targetValue = высота,
          animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
          label = "kapsula-h",
        )
        // The capsule is composed before the rows so it is drawn beneath them; the offset lambda
        // reads the animated top during placement, and the animated height is converted from
        // pixels to dp.
        Box(
          modifier = Modifier
            .offset { offsetFromState(анимВерха, this) }
            .fillMaxWidth()
            .height(with(density) { readDimension(анимВысоты).toDp() })
            .clip(RoundedCornerShape(14.dp))
            .background(
              Brush.horizontalGradient(listOf(AppColors.accent, Color(0xFF1D7FF0))),
            )
            .testTag("kapsula-menyu"),
        )
      }

      // Bounds are measured relative to this column, which sits at the top of the same box as the
      // capsule, so the recorded y values place the capsule directly over a row.
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MenuSection.entries.forEach { раздел ->
          val выбран = раздел == razdel
          val цветТекста = animateColorAsState(
            targetValue = if (выбран) Color.White else AppColors.chromeText,
            animationSpec = tween(250),
            label = "tekst-menyu",
          )
          // onGloballyPositioned comes before the padding in the chain, so the recorded height
          // covers the whole padded row and the capsule fills it.
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .onGloballyPositioned { recordBounds(bounds, раздел, it) }
              .clip(RoundedCornerShape(14.dp))
              .selectable(
                selected = выбран,
                onClick = { selectSection(onVybor, раздел) },
                role = Role.Tab,
                indication = ColorIndication.Defaults.light,
                interactionSource = null,
              )
              .padding(horizontal = 16.dp, vertical = 12.dp)
              .testTag("razdel-${раздел.name}"),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Icons of unselected rows are drawn at 85 percent opacity.
            drawIcon("menyu/${раздел.slug}", size = 22.dp, opacity = if (выбран) 1f else 0.85f)
            Text(
              Strings.get(раздел.title),
              color = readTintColor(цветТекста),
              fontWeight = if (выбран) FontWeight.SemiBold else FontWeight.Medium,
              style = MaterialTheme.typography.bodyLarge,
            )
          }
        }
      }
    }
    // The spacer pushes the about row to the bottom of the menu.
    Spacer(Modifier.weight(1f))
    // Кнопка «О программе» и номер версии.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .clickable(
          indication = ColorIndication.Defaults.light,
          interactionSource = null,
          role = Role.Button,
          onClick = onOProgramme,
        )
        .padding(horizontal = 16.dp, vertical = 10.dp)
        .testTag("o-programme"),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The label takes the free width, so the version and the F1 hint sit at the right end.
      Text(Strings.get("О программе"), modifier = Modifier.weight(1f), fontSize = 13.sp, color = AppColors.chromeText)
      Text(
        text = "v${VersionInfo.version} · F1",
        fontSize = 11.sp,
        color = AppColors.chromeText.copy(alpha = 0.55f),
      )
    }
  }
}

/**
 * Показывает экран выбранного раздела меню.
 */
@Composable private fun screenContent(
    session: Session,
    ports: () -> List<PortInfo>,
    check: (List<PortInfo>) -> List<CheckResult>,
    keys: KeyNavigationController,
    desktop: DesktopActions,
    animatedVisibilityScope: AnimatedContentScope,
    section: MenuSection,
) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // Each MenuSection maps to one screen; four screens get keys::select so they can switch to
    // another section, and the connection screen gets the wizard opener instead.
    when (section) {
        MenuSection.PODKLYUCHENIE ->
            connectionScreen(session, ports, check, keys::otkrytMaster)
        MenuSection.SOSTOYANIE -> drawScreen(session, keys::select)
        MenuSection.PROFILI -> ProfilesScreen(session, keys::select, desktop)
        MenuSection.PARAMETRY -> EkranParametry(session, keys::select)
        MenuSection.PULT -> EkranPult(session, ports)
        MenuSection.BEKAPY -> backupScreen(session, desktop, keys::select)
        MenuSection.LICENZIYA -> EkranLicenziya(session, desktop)
    }
}

/** Скрывает окно и переходит в раздел лицензии. */
private fun closeAndShowLicense(session: Session, keys: KeyNavigationController) = run {
    // The flag is cleared before the switch, so the license layer fades out as the license section
    // comes in.
    session.licenseRequired = false
    keys.select(MenuSection.LICENZIYA)
}

private fun hidePanel(session: Session) = run { session.licenseRequired = false }

/**
 * The first callback goes to the license section; the second only closes the layer.
 */
@Composable private fun licenseSection(session: Session, keys: KeyNavigationController) = OknoNuzhnaLicenziya(
    { closeAndShowLicense(session, keys) },
    { hidePanel(session) },
)

private fun dismissDialog(keys: KeyNavigationController) = run { keys.open = false }

@Composable private fun fileSection(
    session: Session,
    desktop: DesktopActions,
    dataFolder: File?,
    settings: AppSettings?,
    keys: KeyNavigationController,
    updater: UpdateController,
) {
    val openMaster = keys::otkrytMaster
    // The trailing lambda is the screen's close action and clears the about flag.
    programmeScreen(
        session = session,
        desktop = desktop,
        dataFolder = dataFolder,
        settings = settings,
        onOpenMaster = openMaster,
        updater = updater,
    ) { dismissDialog(keys) }
}

/**
 * Clearing closeRequested also cancels the automatic exit in ApplicationWindows, so the window
 * stays open after the work ends.
 */
private fun resetPanel(keys: KeyNavigationController) = run { keys.closeRequested = false }

@Composable
private fun exitDialogContent(controller: KeyNavigationController, onDismiss: () -> Unit) {
    val onReset = remember(controller) { { resetPanel(controller) } }
    exitConfirmDialog(onReset, onDismiss)
}

private fun openSostoyanie(controller: KeyNavigationController) {
    controller.zakrytMaster()
    controller.select(MenuSection.SOSTOYANIE)
}

@Composable
private fun masterWindowContent(
    settings: AppSettings?,
    ports: () -> List<PortInfo>,
    check: (List<PortInfo>) -> List<CheckResult>,
    controller: KeyNavigationController,
) {
    // The first callback closes the wizard and then switches to the state section; the second only
    // closes the wizard.
    val onClose = remember(controller) { { openSostoyanie(controller) } }
    val onCloseMaster = remember(controller) { controller::zakrytMaster }
    masterWindow(settings, ports, check, onClose, onCloseMaster)
}

private fun dismissUpdateBanner(dismissed: MutableState<Boolean>) {
    dismissed.value = true
}

private fun startUpdate(controller: KeyNavigationController, dismissed: MutableState<Boolean>) {
    // Update hides the banner for this run and opens the about layer, which holds the updater.
    dismissed.value = true
    controller.open = true
}

private fun postponeUpdate(dismissed: MutableState<Boolean>) {
    dismissed.value = true
}

// Stores the offered version so the banner is not shown again for it.
private fun skipUpdateVersion(
    settings: AppSettings?,
    update: UpdateState.Available,
    dismissed: MutableState<Boolean>,
) {
    // Without settings nothing is stored, and the banner is only hidden for this run.
    settings?.setValue("skrytaya_versiya_obnovleniya", update.update.version)
    dismissed.value = true
}

@Composable
private fun updateBanner(
    update: UpdateState.Available?,
    controller: KeyNavigationController,
    settings: AppSettings?,
    dismissed: MutableState<Boolean>,
) {
    // Nothing is drawn without an available update, and a blank changelog is left out.
    if (update != null) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (update.update.changelog.isNotBlank()) {
                Text(update.update.changelog, color = AppColors.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val onUpdate = remember(controller) { { startUpdate(controller, dismissed) } }
                filledButton(onClick = onUpdate) { Text(Strings.get("Обновить")) }
                val onLater = remember { { postponeUpdate(dismissed) } }
                outlinedButton(onClick = onLater) { Text(Strings.get("Позже")) }
                // Each handler is remembered with the values it captures, so a new update or
                // settings object builds a fresh skip handler.
                val onSkip = remember(settings, update) { { skipUpdateVersion(settings, update, dismissed) } }
                outlinedButton(onClick = onSkip) { Text(Strings.get("Пропустить")) }
            }
        }
    }
}

private fun columnCount(width: Int): Int {
    return width / 40
}

// -------------------------------------------------------------------------
// Вспомогательные composable-функции
// -------------------------------------------------------------------------

/** Изображение-иконка выбранного дрона. */
@Composable
private fun DronePicture(bitmap: ImageBitmap?, session: Session, scope: AnimatedVisibilityScope) {
    if (bitmap != null) {
        // Полупрозрачная светлая подложка со скруглёнными углами.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The drone's model name serves as the image description for accessibility; it is null
            // when the model is not identified.
            Image(
                bitmap = bitmap,
                contentDescription = session.droneInfo?.nazvanie,
                modifier = Modifier
                    .size(width = 92.dp, height = 46.dp)
                    .testTag("kartinka-drona"),
            )
        }
    }
}

/**
 * Анимация перехода: плавное появление нового содержимого с задержкой
 * и быстрое исчезновение старого.
 */
private fun fadeTransition(scope: AnimatedContentTransitionScope<MenuSection>): ContentTransform =
    fadeIn(
        animationSpec = tween(durationMillis = 250, delayMillis = 80),
        initialAlpha = 0f,
    ) togetherWith fadeOut(
        animationSpec = tween(durationMillis = 120, delayMillis = 0),
        targetAlpha = 0f,
    )

/** Вертикальное смещение по текущему значению анимации. */
private fun offsetFromState(state: androidx.compose.runtime.State<Float>, density: androidx.compose.ui.unit.Density): IntOffset =
    IntOffset(x = 0, y = readFloat(state).roundToInt())

/** Запоминает положение раздела по вертикали и его высоту. */
private fun recordBounds(
    map: SnapshotStateMap<MenuSection, Pair<Float, Float>>,
    section: MenuSection,
    coordinates: LayoutCoordinates,
) {
    // y is relative to the menu column and height is in pixels; writing a new pair to the snapshot
    // map lets the capsule recompose toward it.
    val y = coordinates.positionInParent().y
    val height = coordinates.size.height.toFloat()
    map[section] = y to height
}

private fun selectSection(onSelect: (MenuSection) -> Unit, section: MenuSection) {
    onSelect(section)
}

private fun runAction(action: () -> Unit) = action()

// ===== Тема =====

internal fun toggleTheme(store: AppSettings) {
    // The colours are flipped first and the stored value comes from the new state, so the settings
    // hold temnaya exactly when dark colours are on; ApplicationWindows reads the value back at
    // start.
    AppColors.setDark(!AppColors.isDark)
    store.setValue("tema", if (AppColors.isDark) "temnaya" else "svetlaya")
}

private fun applyOption(store: AppSettings, section: MenuSection) {
    // Used as the controller's onSelect, so each selected section is stored at once.
    saveSection(store, section)
}

// ===== Выход =====

private fun exitApp(session: Session, scope: ApplicationScope) {
    // The drone session is disconnected before the application exits.
    session.disconnect()
    scope.exitApplication()
}

private fun onClickOrRun(session: Session, keys: KeyNavigationController, action: () -> Unit) {
    // While the session is busy, the action is never run and only the close-requested flag is set.
    if (session.isBusy) {
        // Setting the flag shows the busy layer, and ApplicationWindows then exits by itself once
        // isBusy turns false.
        keys.closeRequested = true
    } else {
        action()
    }
}

@Composable
private fun contentWrapper(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun DraggableTitleBar(scope: FrameWindowScope, content: @Composable () -> Unit) {
    // WindowDraggableArea lets the undecorated window be moved by dragging the wrapped header
    // content.
    scope.WindowDraggableArea {
        contentWrapper(content)
    }
}
// ===== Свернуть / развернуть окно =====

private fun minimizeWindow(scope: FrameWindowScope) {
    // Minimizes through the AWT window, because the undecorated window has no system caption.
    scope.window.isMinimized = true
}

private fun setWindowFloating(state: WindowState, floating: Boolean) {
    // Passing the current maximized flag toggles the placement: true gives Floating and false
    // gives Maximized.
    state.placement = if (floating) WindowPlacement.Floating else WindowPlacement.Maximized
}

// Title bar of the main window: the theme toggle and the minimize,
// maximize and close buttons.
@Composable
private fun titleBar(
    settings: AppSettings,
    scope: FrameWindowScope,
    maximized: Boolean,
    windowState: WindowState,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(34.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.10f))
                .clickable {
                    toggleTheme(settings)
                }
                .testTag("pereklyuchit-temu"),
            contentAlignment = Alignment.Center
        ) {
            // The theme button shows a sun while the dark theme is on and a moon while the light
            // theme is on.
            Text(
                text = if (AppColors.isDark) "☀" else "☾",
                color = Color(0xFFFBBF24),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        KnopkaOkna("—", "okno-svernut") {
            minimizeWindow(scope)
        }
        // The glyph reflects the current placement; the click passes the current flag to
        // setWindowFloating, which switches to the other placement.
        KnopkaOkna(if (maximized) "❐" else "▢", "okno-razvernut") {
            setWindowFloating(windowState, maximized)
        }
        KnopkaOkna("✕", "okno-zakryt") {
            // Closing goes through onClose, the busy-aware handler from ApplicationWindows, rather
            // than exiting directly.
            runAction(onClose)
        }
    }
}

/**
 * The main window: restores its size, position and placement and the theme, saves them as they
 * change, and guards closing while the drone is busy.
 */
@Composable
fun ApplicationWindows(
    settings: AppSettings,
    session: Session,
    controller: KeyNavigationController,
    store: SettingsStore,
    scope: ApplicationScope,
) {
        // Screen bounds without system insets; null when the graphics environment cannot be
        // queried, which turns off both size and position fitting.
        val screenBounds = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        }.getOrNull()
        // The stored size is first held to 960..4000 by 640..3000, with 1280 by 820 as the
        // default, then capped by the screen; for example, a stored width of 5000 becomes 4000 and
        // then 1920 on a usable area 1920 pixels wide.
        val (width, height) = clampWindowSize(
            (settings.getInt("okno.shirina") ?: 1280).coerceIn(960, 4000),
            (settings.getInt("okno.vysota") ?: 820).coerceIn(640, 3000),
            screenBounds?.width,
            screenBounds?.height,
        )
        val savedX = settings.getInt("okno.x")
        val savedY = settings.getInt("okno.y")
        // The theme is applied before the window is built, so the first frame already uses the
        // stored colours; any value other than temnaya gives the light theme.
        AppColors.setDark(settings.getValue("tema") == "temnaya")
        // Only the stored value da restores the maximized placement.
        val placement = if (settings.getValue("okno.razvernuto") == "da") WindowPlacement.Maximized
        else WindowPlacement.Floating
        // A saved position is used only if both coordinates exist and the window would still be
        // visible there, and it is then pulled fully inside the usable area; otherwise the window
        // is centred.
        val position = if (savedX != null && savedY != null && isVisibleOnScreen(savedX, savedY, width, height)) {
            val (x, y) = keepInRectangle(savedX, savedY, width, height, screenBounds)
            WindowPosition(x.dp, y.dp)
        } else {
            WindowPosition(Alignment.Center)
        }
        val state = rememberWindowState(
            placement = placement,
            position = position,
            width = width.dp,
            height = height.dp,
        )
        LaunchedEffect(state) {
            // Keyed on the window state, so the saver runs in one coroutine for this window for as
            // long as it is shown.
            WindowStateSaver(state, settings).run(this)
        }
        // exit and onClose are remembered, so the window keeps the same close handler across
        // recompositions.
        val exit = remember(session, scope) { { exitApp(session, scope) } }
        val onClose = remember(session, controller, exit) { { onClickOrRun(session, controller, exit) } }
        // The busy dialog promises that the window closes by itself once the work is over.
        LaunchedEffect(controller.closeRequested, session.isBusy) {
            // The effect runs again whenever either key changes: a close during a write sets
            // closeRequested, and when isBusy later becomes false the effect runs and exits.
            if (controller.closeRequested && !session.isBusy) exit()
        }
        // The window has no system frame and a transparent background, so the rounded clip below
        // shapes the visible corners and the app draws its own caption buttons.
        Window(
            onCloseRequest = onClose,
            state = state,
            title = Strings.get("SkyTune \u2014 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0434\u0440\u043e\u043d\u043e\u0432 DJI"),
            icon = Kartinki.zagruzit("ikonka")?.let { BitmapPainter(it) },
            undecorated = true,
            transparent = true,
            onPreviewKeyEvent = remember(controller, session) { KeyHandler(controller, session) },
        ) {
            val maximized = state.placement == WindowPlacement.Maximized
            // Без скругления углов в развёрнутом окне.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(if (maximized) 0.dp else 20.dp))) {
                // Prilozhenie receives the window-bound drag area and caption buttons, the shared
                // controller, the store root as the data folder, and exit as the close-now action
                // of the busy dialog.
                Prilozhenie(
                    seans = session,
                    peretaskivanie = { content -> DraggableTitleBar(this@Window, content) },
                    knopkiOkna = { titleBar(settings, this@Window, maximized, state, onClose) },
                    okno = controller,
                    papkaDannyh = store.getRoot(),
                    zakrytSrazu = exit,
                    nastrojki = settings,
                )
            }
        }
}

/**
 * A layer over the whole window: a dimmed backdrop that closes it on a click, and [content] in the
 * middle. A [framed] layer sits on a panel under its [title]; an unframed one brings its own card,
 * and the title only names the layer.
 */
@Composable
private fun overlay(
    visible: Boolean,
    title: String,
    onDismiss: () -> Unit,
    framed: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Each layer fades in over 150 ms and out over 120 ms; a click on the backdrop calls onDismiss
    // without a ripple.
    AnimatedVisibility(visible, enter = fadeIn(tween(150)), exit = fadeOut(tween(120))) {
        // paneTitle names the layer for accessibility even when it is unframed and the title is
        // not drawn.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss)
                .semantics { paneTitle = title },
            contentAlignment = Alignment.Center,
        ) {
            // Clicks inside the content stay there instead of reaching the backdrop.
            Box(Modifier.padding(32.dp).pointerInput(Unit) { detectTapGestures { } }) {
                if (!framed) {
                    content()
                } else {
                    // A framed panel takes 86 percent of the window width but never more than 900
                    // dp, with the title drawn above the content.
                    Column(
                        Modifier.widthIn(max = 900.dp).fillMaxWidth(0.86f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(AppColors.contentBackground)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(title, color = AppColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        content()
                    }
                }
            }
        }
    }
}

/** Esc after every other layer: hides the update notice for this run while it is shown. */
private fun hideUpdateOnEscape(
    event: KeyEvent,
    updater: UpdateController,
    settings: AppSettings?,
    hidden: MutableState<Boolean>,
): Boolean {
    // Only a key press of Escape counts; key releases and other keys pass on unconsumed.
    if (event.type != KeyEventType.KeyDown || event.key != Key.Escape) return false
    val update = updater.state as? UpdateState.Available ?: return false
    // Returns false when the banner is already hidden or its version was skipped, so Esc goes on
    // to other handlers.
    if (readFlag(hidden) || update.update.version == settings?.getValue("skrytaya_versiya_obnovleniya")) return false
    dismissUpdateBanner(hidden)
    // Returning true consumes the Esc press.
    return true
}

/** Blurs the main content while a layer is shown over it. */
private fun Modifier.behindOverlay(shown: Boolean): Modifier = if (shown) blur(6.dp) else this

/** The session's last message under the section title; errors in the error colour. */
@Composable
private fun showStatusLine(session: Session) {
    Text(
        session.statusMessage,
        modifier = Modifier.testTag("status-stroka"),
        color = if (session.statusIsError) AppColors.error else AppColors.textSecondary,
        fontSize = 13.sp,
    )
}

/** Closing while the drone is busy: keep the window, or close at once. */
@Composable
fun exitConfirmDialog(onKeepOpen: () -> Unit, onCloseNow: () -> Unit) {
    // The card takes half the layer width; keep open and close now map to the filled and outlined
    // buttons.
    InfoCard(
        Modifier.fillMaxWidth(0.5f).testTag("okno-rabota-s-dronom"),
        title = Strings.get("Идёт работа с дроном"),
        body = Strings.get("Окно закроется само, как только она закончится. Если закрыть сразу посреди записи, часть параметров останется записанной без перечитывания — тогда подключитесь снова и сверьте с бэкапом."),
        tag = "dron",
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            filledButton(onKeepOpen, Modifier.testTag("ne-zakryvat"), content = ProgrammeLambdas.keepOpenLambda)
            outlinedButton(onCloseNow, Modifier.testTag("zakryt-srazu"), content = ProgrammeLambdas.closeNowLambda)
        }
    }
}
