package ru.valnodex.dron.okno

/**
 * Собирает все словари перевода в одну карту. При совпадении ключей
 * остаётся значение из таблицы, добавленной позже.
 */
fun allTranslations(): Map<String, String> = buildMap {
    // Order sets priority: a key in TranslationTable3 overrides every earlier table.
    putAll(UiStrings.translations())
    putAll(Translations.russianToEnglish())
    putAll(TranslationTable.translations())
    putAll(TranslationTable2.translations())
    putAll(LocalizedMessages.translations())
    putAll(TranslationTable3.translations())
}
