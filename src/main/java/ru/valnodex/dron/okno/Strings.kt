/*
 * Supplies screen text from Russian source strings: with no arguments it only translates through
 * Localizer, and with any arguments it goes through Localizer.format for substitution.
 */
package ru.valnodex.dron.okno

object Strings {
    /** Перевод русского текста; с аргументами — ещё и подстановка, как в [format]. */
    operator fun get(ruText: String, vararg args: Any?): String =
        if (args.isNotEmpty()) format(ruText, *args) else Localizer.translate(ruText)

    /** Подстановка в переведённый русский шаблон ([Localizer.format]). */
    fun format(ruFormat: String, vararg args: Any?): String = Localizer.format(ruFormat, *args)
}
