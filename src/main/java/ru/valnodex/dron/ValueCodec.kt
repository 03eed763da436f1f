/*
 * Converts parameter values between Double and little-endian bytes by type code. byteSize fixes
 * the width, decode and encode use it, and decodeLimit reads the 4-byte limits and factory values
 * of a parameter description.
 */
package ru.valnodex.dron

/**
 * Числа параметров по коду типа: 0–3 u8/u16/u32/u64, 4–7 i8/i16/i32/i64, 8 float, 9 double,
 * 10 массив (без размера), 11 bool. Байты little-endian.
 */
object ValueCodec {

    /** Размер значения в байтах; null — тип без постоянного размера или неизвестный. */
    fun byteSize(type: Int): Int? = when (type) {
        0, 4, 11 -> 1
        1, 5 -> 2
        2, 6, 8 -> 4
        3, 7, 9 -> 8
        else -> null
    }

    private fun isSigned(type: Int) = type in 4..7

    private fun readLong(bytes: ByteArray, size: Int): Long {
        var value = 0L
        // Assembles the value from the lowest byte up: bytes 34 12 with size 2 give 0x1234.
        for (i in 0 until size) value = value or (Protocol.readU8(bytes, i).toLong() shl (8 * i))
        return value
    }

    /** Значение из прочитанных байт; null — тип не числовой или байт меньше размера типа. */
    fun decode(type: Int, bytes: ByteArray): Double? {
        // Arrays, type 10, and unknown types return null; bytes beyond the size are ignored.
        val size = byteSize(type) ?: return null
        if (bytes.size < size) return null
        val raw = readLong(bytes, size)
        return when {
            type == 8 -> Float.fromBits(raw.toInt()).toDouble()
            type == 9 -> Double.fromBits(raw)
            isSigned(type) -> {
                // Sign extension: for i8 the byte 0xFF shifts to the top of the long, and the
                // arithmetic right shift gives -1.
                val shift = 64 - 8 * size
                ((raw shl shift) shr shift).toDouble()
            }
            // A u64 above Long.MAX_VALUE is negative as a Long; going through ULong keeps it
            // positive.
            type == 3 -> raw.toULong().toDouble()
            else -> raw.toDouble()
        }
    }

    /** Байты для записи значения; целые округляются. null — тип не пишется. */
    fun encode(type: Int, value: Double): ByteArray? {
        val size = byteSize(type) ?: return null
        val raw = when (type) {
            8 -> value.toFloat().toRawBits().toLong()
            9 -> value.toRawBits()
            3 -> if (value >= Long.MAX_VALUE.toDouble()) value.toULong().toLong() else Math.round(value)
            else -> Math.round(value)
        }
        // Keeps only the low size bytes of raw, lowest byte first.
        return ByteArray(size) { ((raw shr (8 * it)) and 0xFF).toByte() }
    }

    /**
     * Заводское значение и пределы из описания параметра: 4 байта; float для типов 8 и 9,
     * знаковое целое для 4–7, иначе беззнаковое.
     */
    fun decodeLimit(type: Int, bytes: ByteArray): Double {
        // Types 8 and 9 both use a 4-byte float here, so the limits of a double parameter have
        // only float precision.
        val raw = ByteUtils.readU32(bytes, 0)
        return when {
            type == 8 || type == 9 -> Float.fromBits(raw.toInt()).toDouble()
            // The 32 bits are reinterpreted as signed, so 0xFFFFFFFF gives -1.
            isSigned(type) -> raw.toInt().toDouble()
            else -> raw.toDouble()
        }
    }
}
