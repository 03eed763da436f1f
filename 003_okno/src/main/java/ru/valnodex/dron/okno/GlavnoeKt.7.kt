package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

// Title bar of the main window: the theme toggle and the minimize,
// maximize and close buttons.
@Composable
private fun titleBar(
    settings: SettingsStore,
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
        // Compose UI tests find these controls by their testTag strings, so renaming a tag changes
        // what those lookups match.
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
            // The glyph follows the current theme: a sun while dark, a moon while light.
            Text(
                text = if (AppColors.isDark()) "☀" else "☾",
                color = Color(0xFFFBBF24),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        windowButton("—", "okno-svernut") {
            minimizeWindow(scope)
        }
        // The icon and the action both read the maximized flag passed in by the caller, so both
        // stay stale until the caller supplies a new value.
        windowButton(if (maximized) "❐" else "▢", "okno-razvernut") {
            setWindowFloating(windowState, maximized)
        }
        windowButton("✕", "okno-zakryt") {
            runAction(onClose)
        }
    }
}
