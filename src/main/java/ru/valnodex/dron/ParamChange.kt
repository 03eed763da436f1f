package ru.valnodex.dron

// Отличие параметра после записи: что применилось.
data class ParamChange(
    val name: String,
    val applied: Measurement,   // что применилось
    val current: Double         // что стоит в дроне сейчас
) {
    /**
     * Prints name, applied and current.
     */
    override fun toString(): String =
        "Otlichie(imya=$name, primeneno=$applied, stalo=$current)"
}
