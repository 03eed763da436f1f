package ru.valnodex.dron.okno

/**
 * As a data class, equality and copy cover all three fields.
 */
data class ShagProverki(val nazvanie: String, val ishod: Answer, val sovet: String)
