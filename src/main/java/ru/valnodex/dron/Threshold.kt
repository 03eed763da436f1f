package ru.valnodex.dron

/**
 * A bound is Maximum, Minimum, or a given number held in Numeric.
 */
sealed interface Threshold {
    data object Maximum : Threshold
    data object Minimum : Threshold
    data class Numeric(val value: Double) : Threshold

    companion object {
        /** Заданное число (= [Numeric]): так его строят службы окна. */
        fun ParamNumber(value: Double): Threshold = Numeric(value)
    }
}

/** Порог параметра в профиле под именем, которым его зовут службы окна. */
typealias ParamSettings = Threshold
