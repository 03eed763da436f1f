package ru.valnodex.dron

/**
 * A bound is Maximum, Minimum, or a given number held in Numeric.
 */
sealed interface Threshold {
    data object Maximum : Threshold
    data object Minimum : Threshold
    data class Numeric(val value: Double) : Threshold
}
