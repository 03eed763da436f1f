package ru.valnodex.dron

/** Файл обновления: адрес, контрольная сумма SHA-256 и размер. */
data class UpdateFile(val url: String, val sha256: String, val size: Long)
