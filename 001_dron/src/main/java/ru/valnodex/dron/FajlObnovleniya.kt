package ru.valnodex.dron

/** Файл обновления: адрес, контрольная сумма SHA-256 и размер. */
data class FajlObnovleniya(val adres: String, val sha256: String, val razmer: Long)
