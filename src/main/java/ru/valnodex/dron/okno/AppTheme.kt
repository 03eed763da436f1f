package ru.valnodex.dron.okno

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Светлая цветовая схема приложения. Не заданные здесь цвета берутся по умолчанию из Material 3.
 */
val colorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF0070D5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE7FD),
    onPrimaryContainer = Color(0xFF0B1F44),
    secondary = Color(0xFF22D3EE),
    onSecondary = Color(0xFF0B1F44),
    secondaryContainer = Color(0xFFDCE7FD),
    onSecondaryContainer = Color(0xFF0B1F44),
    tertiaryContainer = Color(0xFFFFF7E6),
    onTertiaryContainer = Color(0xFF81520F),
    background = Color(0xFFF7F9FA),
    onBackground = Color(0xFF262626),
    surface = Color(0xFFF7F9FA),
    onSurface = Color(0xFF262626),
    surfaceVariant = Color(0xFFEAF0F8),
    onSurfaceVariant = Color(0xFF595959),
    error = Color(0xFFF5222D),
    errorContainer = Color(0xFFFDECEE),
    onErrorContainer = Color(0xFF7A1D27),
    outline = Color(0xFFC5D0DE),
    outlineVariant = Color(0xFFD9D9D9),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * Формы (скругления) Material 3.
 */
fun baseShapes(): Shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/** Светлая схема [colorScheme] — так её берёт тема окна. */
fun baseColorScheme(): ColorScheme = colorScheme
