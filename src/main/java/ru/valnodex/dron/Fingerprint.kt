package ru.valnodex.dron

// Отпечаток таблицы.
data class Fingerprint(
    val table: Int,     // id таблицы
    val crc: Long,      // контрольная сумма, uint32
    val count: Int      // количество
) {
    /**
     * crc is kept in a Long, so a full uint32 prints as a non-negative decimal.
     */
    override fun toString(): String =
        "Otpechatok(tablica=$table, crc=$crc, kolichestvo=$count)"
}
