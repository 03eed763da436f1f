package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlin.math.roundToInt

/**
 * Integer division by 40 truncates, so a width of 130 gives 3 columns and any width below 40 gives
 * 0.
 */
private fun columnCount(width: Int): Int {
    return width / 40
}

// -------------------------------------------------------------------------
// Вспомогательные composable-функции
// -------------------------------------------------------------------------

/** Изображение-иконка выбранного дрона. */
@Composable
private fun DronePicture(bitmap: ImageBitmap?, session: Session, scope: AnimatedVisibilityScope) {
    // With a null bitmap nothing is drawn, including the backing box.
    if (bitmap != null) {
        // Полупрозрачная светлая подложка со скруглёнными углами.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = session.getDrone()?.name,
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
    val y = coordinates.positionInParent().y
    val height = coordinates.size.height.toFloat()
    // The pair is (top, height) in pixels relative to the parent, not (top, bottom); a later
    // layout of the same section overwrites the earlier entry.
    map[section] = y to height
}

private fun selectSection(onSelect: (MenuSection) -> Unit, section: MenuSection) {
    onSelect(section)
}

private fun runAction(action: () -> Unit) = action()

// ===== Тема =====

private fun toggleTheme(store: SettingsStore2) {
    // The new theme must be set before the save below, because the stored value is read back from
    // isDark().
    AppColors.PaletteColors.setDark(!AppColors.PaletteColors.isDark())
    // Stores "temnaya" when the new theme is dark and "svetlaya" otherwise, under the key "tema".
    store.save("tema", if (AppColors.PaletteColors.isDark()) "temnaya" else "svetlaya")
}

private fun applyOption(store: SettingsStore2, section: MenuSection) {
    saveSection(store, section)
}

// ===== Выход =====

private fun exitApp(session: Session, scope: ApplicationScope) {
    // The session is stopped before the application exits.
    session.stop()
    scope.exitApplication()
}

private fun onClickOrRun(session: Session, keys: KeyNavigationController, action: () -> Unit) {
    // While the session is busy, the action is never run and only the hovered flag is set.
    if (session.isBusy()) {
        keys.setHovered(true)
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
    scope.WindowDraggableArea {
        contentWrapper(content)
    }
}
// ===== Свернуть / развернуть окно =====

private fun minimizeWindow(scope: FrameWindowScope) {
    // Minimizes through the underlying AWT window and leaves WindowState.placement unchanged.
    scope.window.isMinimized = true
}

private fun setWindowFloating(state: WindowState, floating: Boolean) {
    // Passing false gives Maximized, not Fullscreen.
    state.placement = if (floating) WindowPlacement.Floating else WindowPlacement.Maximized
}
