package ru.valnodex.dron.okno

/**
 * Кандидат: имя, необязательное название, числовое значение и флаг изменения.
 */
data class Kandidat(val imya: String, val nazvanie: String?, val znachenie: Double, val izmenen: Boolean)
