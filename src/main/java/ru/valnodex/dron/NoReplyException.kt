package ru.valnodex.dron

// Дрон не ответил на команду ни с одной попытки.
class NoReplyException(message: String) : Exception(message)
