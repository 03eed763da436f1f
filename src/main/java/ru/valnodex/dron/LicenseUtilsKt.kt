package ru.valnodex.dron

/** Версия открытого ключа лицензии -> публичный ключ (hex). */
val publicKeys: Map<String, String> = mapOf(
    "k1" to "c31d7545ed38b350ce573e51579892772315047e48eb2e23d1513cbf2ad309b6",
    "k2" to "977647e6f34e19e411c4e807bd2e341e808c1d6b93241e65ca93c1d799a06d6f",
)

/**
 * The keys are uppercase letters only, so lookup must follow uppercase().
 */
private val cyrillicToLatin = mapOf(
    '\u0410' to 'A', '\u0412' to 'B', '\u0415' to 'E', '\u041a' to 'K', '\u041c' to 'M',
    '\u041d' to 'H', '\u0420' to 'P', '\u0421' to 'C', '\u0422' to 'T', '\u0425' to 'X', '\u0423' to 'Y',
)

/** Hex-строка в байты, или null, если некорректная. */
fun hexToBytes(hex: String): ByteArray? {
    // An odd length cannot be split into byte pairs.
    if (hex.length % 2 != 0) return null
    val out = ByteArray(hex.length / 2)
    for (i in out.indices) {
        // Values 0..255 are stored as signed bytes, so "ff" becomes -1.
        val byte = hex.substring(2 * i, 2 * i + 2).toIntOrNull(16) ?: return null
        out[i] = byte.toByte()
    }
    return out
}

/**
 * Каноническая форма: заглавные, кириллические омоглифы заменены,
 * не [A-Z0-9] символы отброшены, затем ровно 20 символов в формате
 * XXXXX-XXXXX-XXXXX-XXXXX. null, если не ровно 20.
 */
fun normalizeSerial(input: String): String? {
    val upper = input.uppercase()
    val mapped = upper.map { cyrillicToLatin[it] ?: it }
    val chars = mapped.filter { it in 'A'..'Z' || it in '0'..'9' }.joinToString("")
    // For example, "abcde-12345-fghij-67890" has 20 characters and becomes
    // "ABCDE-12345-FGHIJ-67890"; 19 or 21 characters give null.
    if (chars.length != 20) return null
    return chars.chunked(5).joinToString("-")
}

/**
 * Строка как часть имени файла: всё, кроме латиницы, цифр, «.», «-» и «_», заменяется на «_».
 * Хэш из 64 hex-символов остаётся как есть.
 */
fun safeFileName(name: String): String =
    name.map { if (it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in ".-_") it else '_' }
        .joinToString("")
        .let { if (it.isEmpty() || it.all { c -> c == '.' }) "_$it" else it }

/** SHA-256 от UTF-8 байтов строки, строчный hex (64 символа). */
fun sha256Hex(text: String): String =
    java.security.MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
