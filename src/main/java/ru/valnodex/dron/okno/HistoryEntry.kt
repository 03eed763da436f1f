package ru.valnodex.dron.okno

/** Запись истории параметра ([ZapisIstorii]) под именем, которым её зовут разбор журнала и окно. */
typealias HistoryEntry = ZapisIstorii

// Поля записи так, как их читает окно: время, дрон, действие, было, стало, удачно ли.
val HistoryEntry.time: String get() = vremya
val HistoryEntry.note: String get() = dron
val HistoryEntry.source: String get() = dejstvie
val HistoryEntry.value: String get() = bylo
val HistoryEntry.outcome: String get() = stalo
val HistoryEntry.isOk: Boolean get() = uspeh
