/*
 * Passes Russian source strings to LanguageManager for translation. It then formats the translated
 * pattern with Locale.ROOT, so numbers do not follow the device locale.
 */
package ru.valnodex.dron.okno

import java.util.Locale

object Localizer {
    fun translate(ruText: String): String {
        return LanguageManager.translate(ruText)
    }

    fun format(
        ruFormat: String,
        vararg args: Any?
    ): String {
        val translatedFormat = translate(ruFormat)

        return String.format(
            Locale.ROOT,
            translatedFormat,
            *args
        )
    }
}
