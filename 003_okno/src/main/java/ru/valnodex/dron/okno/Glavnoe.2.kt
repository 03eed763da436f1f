package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.application
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import ru.valnodex.dron.CatalogLink
import ru.valnodex.dron.SettingsLink

@Composable
private fun KnopkaOkna(znak: String, tag: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(46.dp, 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = null,
                indication = AppIndication.forButton(),
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            znak,
            color = AppColors.PaletteColors.textColor(),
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
    if (rectangle == null) return x to y
    // The upper bound is kept at least rectangle.x, so a window wider than the rectangle still
    // gives a valid range instead of making coerceIn throw; it is then pinned to the left edge.
    // Example: x=0, width=1920, w=800, x=1500 gives 1120; w=2000 gives 0.
    val cx = x.coerceIn(rectangle.x, maxOf(rectangle.x, rectangle.x + rectangle.width - w))
    // Same rule vertically. A window taller than the rectangle sits at its top edge.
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
        ge.screenDevices.any { dev ->
            val r = dev.defaultConfiguration.bounds.intersection(rect)
            // Non-overlapping rectangles give an intersection with zero or negative size, which
            // isEmpty rejects. A fully visible 100x100 window still returns false, because its
            // width is below 120.
            !r.isEmpty && r.width >= 120 && r.height >= 60
        }
    }.getOrDefault(false)
}

fun main(args: Array<String>) {
    // Проверка безопасности до открытия окон.
    val check = IntegrityChecker.check()
    // A failed check ends with exit code 1 before settings, the session or any window are created.
    if (!check.isValid) {
        System.err.println("Security check failed: ${check.problems().joinToString()}")
        kotlin.system.exitProcess(1)
    }

    // Self-check mode runs after the integrity check, and the process exits with runSelfCheck's
    // result. The second argument is null if it is absent.
    if (args.firstOrNull() == "--samoproverka") {
        kotlin.system.exitProcess(runSelfCheck(args.getOrNull(1)))
    }

    val store = SettingsStore.factory.createDefault()
    val settings = SettingsStore2(store)
    SettingsBinder.bind(settings)
    // Every component below shares the same store instance.
    val session = Session(
        catalog = ContentCatalog.create(),
        settings = SettingsLink(store),
        link = CatalogLink(store),
        detector = NoopSink(),
        history = HistoryStore(store),
        session = ProfileRepository(store),
        telemetry = Telemetry(store),
    )
    val keyboardController = KeyNavigationController(plan = loadSection(settings), router = { applyOption(settings, it) }, engine = MenuProvider(settings))

    session.createPortSelector().startAutoConnect()

    // Composition starts only after the session exists and auto-connect has begun.
    application {
        ApplicationWindows(
            store = settings,
            session = session,
            controller = keyboardController,
            settings = store,
            scope = this,
        )
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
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

private fun activate(controller: KeyNavigationController) {
    controller.setOpen(true)
}

private fun enterTransform(scope: AnimatedContentTransitionScope<MenuScreen>): ContentTransform =
    screenTransition

private fun exitTransform(scope: AnimatedContentTransitionScope<MenuScreen>): ContentTransform =
    screenTransition
