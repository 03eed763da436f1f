package ru.valnodex.dron

// Чтение и запись little-endian чисел в массивах байт.
object ByteUtils {

    /**
     * Bits above 16 are dropped.
     */
    fun toBytes16(value: Int): ByteArray =
        byteArrayOf((value and 0xFF).toByte(), ((value shr 8) and 0xFF).toByte())

    fun toBytes32(value: Long): ByteArray =
        ByteArray(4) { ((value shr (8 * it)) and 0xFF).toByte() }   // LSB

    /**
     * The Int is masked, so negatives encode in two's complement, for example -1 gives FF FF FF
     * FF.
     */
    fun toBytes32(value: Int): ByteArray =
        toBytes32(value.toLong() and 0xFFFF_FFFFL)

    fun toBytes64(value: Long): ByteArray =
        ByteArray(8) { ((value shr (8 * it)) and 0xFF).toByte() }   // LSB

    fun readU16(payload: ByteArray, offset: Int): Int =
        Protocol.readU8(payload, offset) or (Protocol.readU8(payload, offset + 1) shl 8)

    fun readU32(payload: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            value = value or (Protocol.readU8(payload, offset + i).toLong() shl (8 * i)) // LSB
        }

        return value
    }

    /**
     * Values of 2^63 and above come back negative.
     */
    fun readU64(payload: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 8) {
            value = value or (Protocol.readU8(payload, offset + i).toLong() shl (8 * i)) // LSB
        }

        return value
    }

    // Хэш ключа: часть имени после последней "|" и номер через "_",
    // по байтам остатком от деления на 4294967291.
    fun keyHash(fullName: String, number: Int): Long {
        // For example, "a|b" with 5 hashes the UTF-8 bytes of "b_5".
        val data = "${ fullName.substringAfterLast('|')}_$number"
        var crc: Long = 0
        for (datum in data.toByteArray()) {
            // crc is always below the modulus, which is under 2^32. After the shift it stays under
            // 2^40, so it fits in a Long.
            crc = ((crc and 0xFFFF_FFFFL) shl 8) + (datum.toInt() and 0xFF)
            crc %= 4_294_967_291L
        }
        return crc
    }
}
