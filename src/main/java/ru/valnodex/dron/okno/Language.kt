/*
 * Lists the supported interface languages with a code and a display name. fromCode trims and
 * lowercases its input before matching and returns null when nothing matches. detect returns RU
 * only when the default locale's language is Russian, and EN otherwise.
 */
package ru.valnodex.dron.okno

import java.util.Locale

enum class Language(
    val kod: String,
    val nazvanie: String
) {
    RU("ru", "Русский"),
    EN("en", "English");

    companion object {
        fun fromCode(value: String?): Language? {
            val normalizedValue = value?.trim()?.lowercase()

            return entries.firstOrNull { language ->
                language.kod == normalizedValue
            }
        }

        fun detect(): Language {
            val isRu = Locale.getDefault().language.equals("ru", ignoreCase = true)

            return if (isRu) {
                RU
            } else {
                EN
            }
        }
    }
}
