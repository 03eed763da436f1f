package ru.valnodex.dron.okno

/**
 * Plain value holder. Equality and copy come from the data class.
 */
data class HistoryEntry(
    val time: String,
    val note: String,
    val source: String,
    val value: String,
    val outcome: String,
    val isOk: Boolean
)
