/*
 * Keeps the interface language as Compose state, so readers of language recompose when it changes.
 * Only English is translated, through a lazily built table. First use of the object registers
 * translate with TranslatorHolder, and the choice is stored under "yazyk".
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.mutableStateOf
import ru.valnodex.dron.TranslatorHolder

object LanguageManager {
    private val languageState = mutableStateOf(Language.detect())
    var language: Language
        get() = languageState.value
        private set(value) {
            languageState.value = value
        }

    init {
        TranslatorHolder.translator = ::translate
    }

    val translations: Map<String, String> by lazy(::defaultTranslations)

    private fun defaultTranslations(): Map<String, String> = StringTables.allTranslations()

    fun loadLanguage(settings: AppSettings) {
        language = Language.fromCode(settings.getValue("yazyk")) ?: Language.detect()
    }

    fun saveLanguage(newLanguage: Language, settings: AppSettings?) {
        language = newLanguage
        settings?.setValue("yazyk", newLanguage.kod)
    }

    /**
     * A string missing from the English table comes back unchanged.
     */
    fun translate(s: String): String = when (language) {
        Language.EN -> translations[s] ?: s
        else -> s
    }
}
