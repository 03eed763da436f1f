package ru.valnodex.dron.okno

import java.util.Locale

object Strings {
    /** Перевод русского текста; с аргументами — ещё и подстановка, как в [format]. */
    operator fun get(ruText: String, vararg args: Any?): String {
        if (args.isNotEmpty()) return format(ruText, *args)
        return LanguageManager.translate(ruText)
    }

    /**
     * The Russian format string is the lookup key for the translation. Locale.ROOT keeps numbers
     * in %d unlocalized whatever the user's locale.
     */
    fun format(
        ruFormat: String,
        vararg args: Any?
    ): String {
        val translatedFormat = get(ruFormat)

        return String.format(
            Locale.ROOT,
            translatedFormat,
            *args
        )
    }
}

/** Тексты окна ([Strings]) под именем, которым их зовёт разбор журнала. */
typealias TextFormat = Strings
