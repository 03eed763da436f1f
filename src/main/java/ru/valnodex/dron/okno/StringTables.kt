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
        putAll(TranslationTable.translations())
        putAll(TranslationTable2.translations())
        putAll(LocalizedMessages.translations())
        putAll(TranslationTable3.translations())
    }
}

/** Словари TranslationTable.kt и TranslationTable2.kt под именами, которыми их собирает [StringTables]. */
object TranslationTable {
    fun translations(): Map<String, String> = englishTranslations()
}

object TranslationTable2 {
    fun translations(): Map<String, String> = getTranslations()
}
