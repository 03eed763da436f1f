package ru.valnodex.dron.okno

/** Ошибка приложения с текстовым сообщением. */
class AppException(soobshchenie: String) : Exception(soobshchenie)
