package ru.valnodex.dron

/**
 * Строка таблицы кодов моделей: код, кадры идут в пульт ([pult]) или в дрон,
 * название, признак опроса (null — не указан) и номер прошивки (null — «-»).
 */
data class RemoteKey(
    val kod: String,
    val pult: Boolean,
    val nazvanie: String,
    val oprosm: Boolean?,
    val prosh: Int?,
)
