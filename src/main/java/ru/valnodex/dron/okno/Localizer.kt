package ru.valnodex.dron.okno

import java.util.Locale

object Localizer {
    fun translate(ruText: String): String {
        return LanguageManager.translate(ruText)
    }

    /** Перевод с подстановкой [args] (= [format]). */
    fun translate(ruText: String, vararg args: Any?): String = format(ruText, *args)

    /**
     * The Russian format string is the lookup key for the translation. Locale.ROOT keeps numbers
     * in %d unlocalized whatever the user's locale.
     */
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
