package ru.valnodex.dron

/** Применённое значение параметра: значение, источник, признак [unverified] и время. */
data class Measurement(val value: Double, val source: String, val unverified: Boolean, val time: String) {
    /**
     * Labels are transliterated; the unverified flag prints as true or false.
     */
    override fun toString(): String =
        "Primeneno(znachenie=$value, istochnik=$source, neproveren=$unverified, vremya=$time)"
}
