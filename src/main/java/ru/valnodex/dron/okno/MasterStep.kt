package ru.valnodex.dron.okno

/** Шаг мастера: заголовок, текст, значок и флаги шага. */
data class MasterStep(
    private val id: String,
    val title: String,
    val lines: List<String>,
    val icon: String,
    val showConnection: Boolean = false,
    val showLanguage: Boolean = false,
)
