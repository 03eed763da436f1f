package ru.valnodex.dron

// Разбор ответов дрона: чистые функции без состояния. Соответствие ответа
// запросу проверяет DroneClient.
object PacketParser {

    // Первый байт 0 — «принято».
    fun isOk(payload: ByteArray): Boolean =
        payload.isNotEmpty() && payload[0] == 0.toByte()

    // 12 байт отпечатка: [0..1]=0, [2..3]=tableId, [4..7]=crc, [8..11]=count.
    // null — ответ короткий или с ненулевым статусом.
    fun parseFingerprint(payload: ByteArray): Fingerprint? {
        // Checking length first means readU32 at offset 8 never reads past the end.
        if (payload.size < 12) return null
        // A non-zero little-endian status in the first two bytes means the drone refused.
        if (ByteUtils.readU16(payload, 0) != 0) return null
        return Fingerprint(
            table = ByteUtils.readU16(payload, 2),
            crc = ByteUtils.readU32(payload, 4),
            count = ByteUtils.readU32(payload, 8).toInt()
        )
    }

    // Сырой пакет с параметром разбирает в запись.
    // null — пакет не длиннее 4 байт или с ненулевым статусом.
    // RejectedException — описание короче 22 байт.
    fun parseParam(payload: ByteArray): ParamRecord? {
        // Replies of 1 to 4 bytes give null. A zero-status reply of 5 to 21 bytes throws.
        if (payload.size > 4 && ByteUtils.readU16(payload, 0) == 0) {
            if (payload.size < 22) {
                throw RejectedException(
                    Messages.format(
                        "короткое описание параметра: %s байт",
                        payload.size
                    )
                )
            }
            // Имя — байты после 22-го до первого нуля.
            val nameBytes = payload
                .copyOfRange(22, payload.size)
                .takeWhile { it != 0.toByte() }
                .toByteArray()
            // Fixed layout: table [2..3], index [4..5], type [6..7], size [8..9], then three
            // 4-byte values at 10, 14 and 18. The name is decoded as UTF-8 and runs to the end if
            // there is no zero byte.
            return ParamRecord(
                table = ByteUtils.readU16(payload, 2),
                index = ByteUtils.readU16(payload, 4),
                type = ByteUtils.readU16(payload, 6),
                size = ByteUtils.readU16(payload, 8),
                factoryValue = payload.copyOfRange(10, 14),
                minValue = payload.copyOfRange(14, 18),
                maxValue = payload.copyOfRange(18, 22),
                name = nameBytes.decodeToString()
            )
        }
        return null
    }

    // Ровно [size] байт данных после 6-байтного заголовка.
    // null — отказ или короткий ответ.
    fun extractPayload(payload: ByteArray, size: Int): ByteArray? {
        // The length is checked before the status. For example, size 4 needs at least 10 bytes,
        // and bytes 6..9 are returned.
        if (payload.size < 6 + size) {
            return null
        }
        if (ByteUtils.readU16(payload, 0) != 0) {
            return null
        }
        return payload.copyOfRange(6, 6 + size)
    }

    // Данные после 6-байтного заголовка, не больше [size] байт.
    // null — отказ или ответ не длиннее 4 байт.
    fun extractPayloadUpTo(payload: ByteArray, size: Int): ByteArray? {
        if (payload.size <= 4) {
            return null
        }
        if (ByteUtils.readU16(payload, 0) != 0) {
            return null
        }
        // For example, a 4-byte blob and a 12-byte reply give bytes 6..9. A 6-byte reply gives an
        // empty array.
        val end = minOf(payload.size, 6 + size)
        return payload.copyOfRange(minOf(6, end), end)
    }
}
