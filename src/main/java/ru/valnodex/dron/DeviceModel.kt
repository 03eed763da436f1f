package ru.valnodex.dron

/**
 * Модель устройства из реестра моделей.
 *
 * [prints] — отпечатки модели для её автоопределения (CRC null — любой).
 */
data class Model(
    val kod: String,
    val nazvanie: String,
    val prints: List<Pair<Long?, Int>>,
    val tablica: ParamIndex,
    val adresPoletnika: Int,
)
