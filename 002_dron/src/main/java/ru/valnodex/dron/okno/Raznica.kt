package ru.valnodex.dron.okno

/** Два значения одного параметра для сравнения. */
internal data class Raznica(val imya: String, val pervoe: Double?, val vtoroe: Double?)
