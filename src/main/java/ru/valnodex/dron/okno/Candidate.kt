package ru.valnodex.dron.okno

/**
 * Кандидат: имя, необязательное название, числовое значение и флаг изменения.
 */
data class Candidate(val key: String, val displayName: String?, val currentValue: Double, val isAltered: Boolean)
