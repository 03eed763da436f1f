package ru.valnodex.dron

/**
 * Модель устройства из реестра моделей.
 *
 * [otpechatki] — отпечатки модели для её автоопределения.
 */
data class Model(
    val kod: String,
    val nazvanie: String,
    val otpechatki: List<Pair<Long, Int>>,
    val tablica: ParamIndex,
    val adresPoletnika: Int,
)
