package ru.valnodex.dron.okno

/** Два значения одного параметра для сравнения. */
data class Difference(val key: String, val valueA: Double?, val valueB: Double?)
