package ru.valnodex.dron.okno

/** Шаг мастера: заголовок, текст, значок и флаги шага. */
data class ShagMastera(
    private val kod: String,
    val zagolovok: String,
    val tekst: List<String>,
    val znachok: String,
    val proverka: Boolean = false,
    val vyborYazyka: Boolean = false,
)
