package ru.valnodex.dron.okno

/**
 * Собирает все словари перевода в одну карту. При совпадении ключей
 * остаётся значение из таблицы, добавленной позже.
 */
object StringTables {
    fun allTranslations(): Map<String, String> = buildMap {
        // Order sets priority: a key in TranslationTable3 overrides every earlier table.
        putAll(translations())
        putAll(russianToEnglish())
        putAll(englishTranslations())
        putAll(getTranslations())
        putAll(LocalizedMessages.translations())
        putAll(TranslationTable3.translations())
    }
}
