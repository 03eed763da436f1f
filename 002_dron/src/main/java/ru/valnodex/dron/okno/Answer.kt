package ru.valnodex.dron.okno

// Ответ: да, нет или неизвестно.
enum class Answer { DA, NET, NEIZVESTNO }
