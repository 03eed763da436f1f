package ru.valnodex.dron

import java.util.Locale

object Messages {
    fun translate(text: String): String =
        TranslatorHolder.translator(text)

    /**
     * Locale.ROOT keeps number formatting independent of the device. A translated template with
     * more placeholders than args makes format throw.
     */
    fun format(template: String, vararg args: Any?): String =
        String.format(Locale.ROOT, translate(template), *args)
}
