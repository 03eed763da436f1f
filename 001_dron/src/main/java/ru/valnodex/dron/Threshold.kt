package ru.valnodex.dron

/**
 * A bound is Maksimum, Minimum, or a given number held in Chislo.
 */
sealed interface Threshold {
    data object Maksimum : Threshold
    data object Minimum : Threshold
    data class Chislo(val v: Double) : Threshold
}
