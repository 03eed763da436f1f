/*
 * Sets up the window's look: a Material theme whose colour scheme follows AppColors.isDark, with
 * Manrope in every typography style and a monospaced family loaded on demand. AppColors holds the
 * one piece of shared state, a Compose boolean, and works out every colour from it on each read,
 * so setDark recolours all readers at the next recomposition. Both font families are read from
 * resources only on first use through lazy values. A missing Manrope file therefore throws when
 * Theme first builds its typography, while a missing mono file falls back to the platform
 * monospace. Theme, PaletteSingletons, LocalColors and Fonts only forward to AppColors and the
 * mono family.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

private val lightColorScheme: ColorScheme = baseColorScheme()

/**
 * Built once when the file loads and shared by both colour schemes.
 */
private val shapes: Shapes = baseShapes()

/**
 * Read on first use of manrope, not when this file loads.
 */
private val manropeLazy = lazy { createManropeFamily() }

/**
 * The mono family is loaded at most once; mono, Fonts.mono and appFontFamily all read this same
 * value.
 */
private val monoLazy = lazy { createMonoFamily() }

/**
 * Material's dark scheme uses the dark values of AppColors: primary is the dark accent, background
 * the dark content background, surfaceVariant the dark tile and outline the dark border.
 */
private val darkColorScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF3B82F6),
    onPrimary = Color.White,
    secondary = Color(0xFF22C55E),
    onSecondary = Color(0xFF0F172A),
    background = Color(0xFF0F172A),
    onBackground = Color(0xFFF1F5F9),
    surface = Color(0xFF162033),
    onSurface = Color(0xFFF1F5F9),
    surfaceVariant = Color(0xFF1E293B),
    onSurfaceVariant = Color(0xFF94A3B8),
    error = Color(0xFFF87171),
    onError = Color(0xFF0F172A),
    outline = Color(0xFF28354D),
)

private val manrope: FontFamily get() = manropeLazy.value

val mono: FontFamily get() = monoLazy.value

/**
 * Copies each of Material's fifteen default styles with the font family swapped, keeping their
 * sizes, line heights and weights. Building this is what first reads manrope and loads the font.
 */
private fun createTypography(): Typography {
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.withManrope(),
        displayMedium = base.displayMedium.withManrope(),
        displaySmall = base.displaySmall.withManrope(),
        headlineLarge = base.headlineLarge.withManrope(),
        headlineMedium = base.headlineMedium.withManrope(),
        headlineSmall = base.headlineSmall.withManrope(),
        titleLarge = base.titleLarge.withManrope(),
        titleMedium = base.titleMedium.withManrope(),
        titleSmall = base.titleSmall.withManrope(),
        bodyLarge = base.bodyLarge.withManrope(),
        bodyMedium = base.bodyMedium.withManrope(),
        bodySmall = base.bodySmall.withManrope(),
        labelLarge = base.labelLarge.withManrope(),
        labelMedium = base.labelMedium.withManrope(),
        labelSmall = base.labelSmall.withManrope(),
    )
}

@Composable
fun Theme(
    content: @Composable () -> Unit
) {
    // remember builds the Typography once per composition, and building it loads Manrope.
    val typography = remember { createTypography() }
    // The light branch calls baseColorScheme() on each recomposition, while the dark branch reuses
    // the prebuilt scheme.
    MaterialTheme(
        colorScheme = if (AppColors.isDark) darkColorScheme else baseColorScheme(),
        shapes = shapes,
        typography = typography,
    ) {
        // Locals set here are nested inside MaterialTheme, so they win over the ones it provides.
        ThemeContent(typography = typography, content = content)
    }
}

/**
 * A missing resource throws through !!, which createMonoFamily catches. The identity includes only
 * the weight, so two files of the same weight would clash.
 */
private fun loadFont(file: String, weight: FontWeight): Font =
    Font(
        identity = "mono-${weight.weight}",
        data = AppColors::class.java.getResourceAsStream("/shrifty/$file")!!.use { it.readBytes() },
        weight = weight,
    )

/**
 * Reading manrope here forces the lazy load, so the first call decides whether the Manrope file is
 * present.
 */
private fun TextStyle.withManrope(): TextStyle =
    copy(fontFamily = manrope)

private fun createManropeFamily(): FontFamily {
    // All four Fonts share these bytes, with the weight set on the variable axis, e.g. SemiBold
    // gives wght 600. A missing file throws on first use, with no fallback.
    val data = AppColors::class.java.getResourceAsStream("/shrifty/Manrope-VF.ttf")!!.use { it.readBytes() }
    // Covers only weights 400, 500, 600 and 700.
    return FontFamily(
        listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold)
            .map { weight ->
                Font(
                    identity = "manrope-${weight.weight}",
                    data = data,
                    weight = weight,
                    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
                )
            }
    )
}

/**
 * Any failure on either file gives FontFamily.Monospace for both weights.
 */
private fun createMonoFamily(): FontFamily =
    runCatching {
        FontFamily(
            listOf(
                loadFont("JetBrainsMono-Regular.ttf", FontWeight.Normal),
                loadFont("JetBrainsMono-Bold.ttf", FontWeight.Bold),
            )
        )
    }.getOrElse { FontFamily.Monospace }

/**
 * Sets the defaults below MaterialTheme: text colour from AppColors, bodyLarge as the default text
 * style, no Material ripple (a null ripple configuration), and ColorIndication's dark preset for
 * hover and press feedback.
 */
@Composable
private fun ThemeContent(typography: Typography, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalContentColor provides AppColors.contentColor,
        LocalTextStyle provides typography.bodyLarge,
        LocalRippleConfiguration provides null,
        LocalIndication provides ColorIndication.Defaults.dark,
    ) {
        // These values are read once per composition of ThemeContent; colour changes reach it
        // through AppColors state.
        content()
    }
}

/**
 * The one palette of the window. The header and the menu stay dark in both themes; the work area,
 * cards and texts follow [isDark], which is Compose state, so everything that reads a colour
 * recomposes when the theme changes.
 */
object AppColors {
    /**
     * Private, so setDark is the only writer; because it is snapshot state, every getter below
     * that reads isDark is tracked by Compose.
     */
    private val darkState = mutableStateOf(false)

    val isDark: Boolean get() = darkState.value

    fun setDark(dark: Boolean) {
        darkState.value = dark
    }

    /**
     * The first argument is the light-theme colour and the second the dark one, e.g. textPrimary
     * gives 0xFF262626 in light and 0xFFF1F5F9 in dark.
     */
    private fun pick(light: Long, dark: Long): Color = Color(if (isDark) dark else light)

    /**
     * The window background stays dark in both themes, only shifting shade.
     */
    val windowBackground: Color get() = pick(0xFF0B1F44, 0xFF0A0F1C)
    val contentBackground: Color get() = pick(0xFFF7F9FA, 0xFF0F172A)
    val surface: Color get() = pick(0xFFFFFFFF, 0xFF162033)
    val tile: Color get() = pick(0xFFEAF0F8, 0xFF1E293B)
    val border: Color get() = pick(0xFFC5D0DE, 0xFF28354D)
    val textPrimary: Color get() = pick(0xFF262626, 0xFFF1F5F9)
    val textSecondary: Color get() = pick(0xFF595959, 0xFF94A3B8)
    val accent: Color get() = pick(0xFF0070D5, 0xFF3B82F6)
    val success: Color get() = pick(0xFF15803D, 0xFF34D399)
    val warning: Color get() = pick(0xFFB45309, 0xFFFBBF24)
    val warningBackground: Color get() = pick(0xFFFFF7E6, 0xFF3A2A0B)
    val error: Color get() = pick(0xFFD4141F, 0xFFF87171)
    val errorBackground: Color get() = pick(0xFFFDECEE, 0xFF3B1518)
    /**
     * These colours ignore the theme and are the same in both.
     */
    val idle: Color get() = Color(0xFF8A97AD)
    val favorite: Color get() = Color(0xFFF59E0B)
    val contentColor: Color get() = textPrimary

    /** Header and menu texts, on the dark header in both themes. */
    val chromeText: Color get() = Color(0xFFE2E8F0)
    val chromeTextMuted: Color get() = Color(0xFF94A3B8)
    val demo: Color get() = Color(0xFFA78BFA)
    /**
     * White at 8% opacity, meant to sit over the dark header colour.
     */
    val chipBackground: Color get() = Color.White.copy(alpha = 0.08f)

    /** Hover, press and focus tints of [ColorIndication]; the same in both themes. */
    val indication: Color = Color(0xFF3B82F6)
    /**
     * Plain vals with no getter, since they never depend on the theme.
     */
    val indicationFocus: Color = Color(0xFF3B82F6)
    /**
     * A lighter blue than indicationFocus.
     */
    val lightIndicationFocus: Color = Color(0xFF93C5FD)

    // The same colours under the names some screens read them by.
    val text: Color get() = textPrimary
    val textBody: Color get() = textPrimary
    val textMuted: Color get() = textSecondary
    val muted: Color get() = textSecondary
    val tileBg: Color get() = tile
    val panel: Color get() = surface
    val selectedRow: Color get() = accent
    val warningBg: Color get() = warningBackground
    val good: Color get() = success
    val bad: Color get() = error
}

/** [AppColors] in the function form the screens call: `Theme.textPrimary()`, `PaletteSingletons.instance.border()`. */
object Theme {
    /**
     * Each call reads AppColors at call time, so callers inside composition pick up theme changes.
     */
    fun textPrimary(): Color = AppColors.textPrimary
    fun text(): Color = AppColors.textPrimary
    fun textSecondary(): Color = AppColors.textSecondary
    fun tile(): Color = AppColors.tile
    /**
     * background() gives the tile colour, not contentBackground.
     */
    fun background(): Color = AppColors.tile
    /**
     * tileError() maps to the tinted error background, not the error text colour.
     */
    fun tileError(): Color = AppColors.errorBackground
    fun cardBackground(): Color = AppColors.surface
    fun border(): Color = AppColors.border
    fun accent(): Color = AppColors.accent
    fun favorite(): Color = AppColors.favorite
    fun warningColor(): Color = AppColors.warning
    fun errorColor(): Color = AppColors.error
}

object PaletteSingletons {
    /**
     * Always returns the same Theme object; this is a plain getter with no CompositionLocal
     * lookup.
     */
    val instance: Theme get() = Theme
}

/**
 * Also a plain getter for the Theme object, readable outside composition.
 */
val LocalColors: Theme get() = Theme

/** The monospaced family, as `Fonts.mono` and `appFontFamily()`. */
object Fonts {
    val mono: FontFamily get() = monoLazy.value
}

/**
 * Goes through mono and so through the same lazy load.
 */
fun appFontFamily(): FontFamily = mono
