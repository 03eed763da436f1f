package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** Удержать X,Y окна целиком внутри рабочей области экрана. */
private fun keepInRectangle(
    x: Int, y: Int, width: Int, height: Int, workingRectangle: Rectangle?,
): Pair<Int, Int> {
    val work = workingRectangle ?: return x to y
    val left = work.x
    val top = work.y
    val right = left + work.width
    val bottom = top + work.height
    // The upper bound is raised to at least the lower one because coerceIn throws when max < min.
    // A window wider than the work area is pinned to its left edge. For example, with a work area
    // x=0, width=1920 and a 1280-wide window, x=1000 becomes 640.
    val rx = x.coerceIn(left, max(left, right - width))
    val ry = y.coerceIn(top, max(top, bottom - height))
    return rx to ry
}

/**
 * Удержать целевой размер в границах рабочей области экрана.
 *
 * Размеры только ограничиваются сверху площадью монитора, но не увеличиваются.
 */
private fun clampWindowSize(
    width: Int,
    height: Int,
    maximumWidth: Int?,
    maximumHeight: Int?,
): Pair<Int, Int> {
    // If either limit is null, zero or negative, both sizes are returned unchanged.
    val widthLimit = maximumWidth?.takeIf { it > 0 } ?: return width to height
    val heightLimit = maximumHeight?.takeIf { it > 0 } ?: return width to height
    return width.coerceAtMost(widthLimit) to height.coerceAtMost(heightLimit)
}

private fun isVisibleOnScreen(x: Int, y: Int, width: Int, height: Int): Boolean {
    return try {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { device ->
            val bounds = device.defaultConfiguration.bounds
            // The edges are compared strictly, so a window that only touches a screen's edge does
            // not count as visible.
            x + width > bounds.x &&
                x < bounds.x + bounds.width &&
                y + height > bounds.y &&
                y < bounds.y + bounds.height
        }
    } catch (_: Throwable) {
        // If the screens cannot be queried, the saved position is still used.
        true
    }
}

/** Отключить сессию и закрыть приложение. */
private fun exitApp(session: Session, scope: ApplicationScope) {
    // The session is disconnected before the application exits.
    session.disconnect()
    scope.exitApplication()
}

private fun onClickOrRun(
    session: Session,
    controller: KeyNavigationController,
    onExit: () -> Unit,
) {
    // While connected, closing exits the app. Otherwise it runs the hovered control and the window
    // stays open.
    if (session.isConnected()) onExit() else controller.runOnHovered()
}

/** Сохраняет размер, положение и состояние окна в настройки с небольшой задержкой. */
private suspend fun WindowStateSaver(state: WindowState, settings: SettingsStore2) {
    snapshotFlow {
        WindowSnapshot(
            width = state.size.width,
            height = state.size.height,
            x = state.position.x,
            y = state.position.y,
            placement = state.placement,
        )
    }
        .distinctUntilChanged()
        .collectLatest { snapshot ->
            delay(350L)
            // collectLatest cancels this block when a newer snapshot arrives, so settings are
            // written only after 350 ms without change. The size is stored in the same ranges that
            // loading applies.
            settings.setInt("okno.shirina", (snapshot.width.value.safeColor()).toInt().coerceIn(960, 4000))
            settings.setInt("okno.vysota", (snapshot.height.value.safeColor()).toInt().coerceIn(640, 3000))
            settings.setInt("okno.x", (snapshot.x.value.safeColor()).toInt())
            settings.setInt("okno.y", (snapshot.y.value.safeColor()).toInt())
            settings.set("okno.razvernuto", snapshot.placement.name)
        }
}

// ──────────────────────────────── Быстрые клавиши ────────────────────────────────

/**
 * Один обработчик всех клавиш окна. Возвращаем true — клавишу обработали.
 */
private fun keyHandler(
    controller: KeyNavigationController,
    session: Session,
): (KeyEvent) -> Boolean = { ev ->
    if (ev.type == KeyEventType.KeyDown) {
        // Only key-down events are handled. Everything else returns false and passes on.
        val key = ev.key
        when {
            // Стрелки — по сетке.
            key == Key.DirectionUp -> { controller.move(0, -1); true }
            key == Key.DirectionDown -> { controller.move(0, +1); true }
            key == Key.DirectionLeft -> { controller.move(-1, 0); true }
            key == Key.DirectionRight -> { controller.move(+1, 0); true }

            // Цифры главного ряда (Key.One..Key.Zero), не NumPad: 1..0 — кнопка по счёту.
            // Ctrl — веб, Alt — колёсики; без модификаторов — кнопка.
            key == Key.One || key == Key.Two || key == Key.Three || key == Key.Four ||
                key == Key.Five || key == Key.Six || key == Key.Seven || key == Key.Eight ||
                key == Key.Nine || key == Key.Zero -> {
                // The else branch can only be Key.Zero, because the outer branch admits just these
                // ten keys. Zero selects button 0.
                val digit = when (key) {
                    Key.One -> 1; Key.Two -> 2; Key.Three -> 3; Key.Four -> 4
                    Key.Five -> 5; Key.Six -> 6; Key.Seven -> 7; Key.Eight -> 8
                    Key.Nine -> 9; else -> 0
                }
                when {
                    // Ctrl is checked before Alt, so Ctrl+Alt+digit toggles web.
                    ev.isCtrlPressed -> { session.toggleWeb(digit); true }
                    ev.isAltPressed -> { session.scrollWheels(digit); true }
                    else -> controller.runDigit(digit)
                }
            }

            // Любой Enter (обычный и NumPad) нажимает текущую кнопку.
            key == Key.Enter || key == Key.NumPadEnter -> controller.runCurrent()

            // j/k — перейти по списку вниз/вверх.
            key == Key.J -> controller.cycle(+1)
            key == Key.K -> controller.cycle(-1)

            // Esc — выйти из группы списка / закрыть текущий диалог.
            key == Key.Escape -> { controller.escape(); true }

            // Alt+R — перезапуск.
            key == Key.R && ev.isAltPressed -> controller.restart27()

            else -> false
        }
    } else false
}

fun main() {
    val settings = SettingsStore2()
    val session = Session()
    val controller = KeyNavigationController()
    val model = AppModel()
    application {
        // This fails in a headless environment. With null bounds, neither the size nor the
        // position is limited by the screen.
        val screenBounds = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        }.getOrNull()
        // The ranges match the ones the saver writes, and then the size is capped by the screen,
        // which can push it below 960x640. For example, a stored 4000x3000 on a 1920x1040 work
        // area becomes 1920x1040.
        val (width, height) = clampWindowSize(
            (settings.getInt("okno.shirina") ?: 1280).coerceIn(960, 4000),
            (settings.getInt("okno.vysota") ?: 820).coerceIn(640, 3000),
            screenBounds?.width,
            screenBounds?.height,
        )
        val savedX = settings.getInt("okno.x")
        val savedY = settings.getInt("okno.y")
        AppTheme.setDark(settings.get("tema") == "temnaya")
        val placement = if (settings.get("okno.razvernuto") == "da") WindowPlacement.Maximized
        else WindowPlacement.Floating
        // The position is restored only when both coordinates exist and the saved rectangle
        // overlaps some screen. Otherwise the window is centered.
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
            WindowStateSaver(state, settings)
        }
        // remember keeps the same lambda across recompositions, so onClose and the key handler are
        // not rebuilt.
        val exit = remember(session, this) { { exitApp(session, this) } }
        val onClose = remember(session, controller, exit) { { onClickOrRun(session, controller, exit) } }
        // The effect restarts whenever either close flag changes value.
        LaunchedEffect(controller.closeRequested(), session.closeRequested()) {
            if (controller.closeRequested() == true || session.closeRequested() == true) exit()
        }
        Window(
            onCloseRequest = onClose,
            state = state,
            title = translate("SkyTune \u2014 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0434\u0440\u043e\u043d\u043e\u0432 DJI"),
            icon = Kartinki.zagruzit("ikonka")?.let { BitmapPainter(it) },
            undecorated = true,
            transparent = true,
            onPreviewKeyEvent = remember(controller, session) { keyHandler(controller, session) },
        ) {
            val maximized = state.placement == WindowPlacement.Maximized
            // Без скругления углов в развёрнутом окне.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(if (maximized) 0.dp else 20.dp))) {
                MainScreen(
                    session = session,
                    dragArea = { content -> WindowDraggableArea { content() } },
                    titleBar = { TitleBar(settings, this@Window, maximized, state, onClose) },
                    controller = controller,
                    state = model.state(),
                    onExit = exit,
                    settings = settings,
                )
            }
        }
    }
}
