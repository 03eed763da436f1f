package ru.valnodex.dron.okno

// Ответ: да, нет или неизвестно.
enum class CheckState { OK, WARNING, PENDING }
