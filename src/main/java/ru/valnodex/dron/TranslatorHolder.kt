package ru.valnodex.dron

// Переводчик строк сообщений; по умолчанию возвращает строку как есть.
object TranslatorHolder {
    /**
     * Volatile, so a translator set on one thread is seen by the others.
     */
    @Volatile
    var translator: (String) -> String = { it }
}
