package ru.valnodex.dron

object CommandEncoder {

    fun encodeUnlock(): ByteArray {
        return encodeRaw(0x01)
    }

    fun encode(tableId: Int): ByteArray {
        return encodeValue(tableId)
    }

    fun encodePair(tableId: Int, indexId: Int): ByteArray {
        return encodeValue(tableId) + encodeValue(indexId)
    }

    fun encodeTriple(tableId: Int, indexId: Int): ByteArray {
        // The fixed 0x01 always sits between the table id and the parameter index; encodeFull
        // appends the payload after those three.
        return encodeValue(tableId) + encodeValue(0x01) + encodeValue(indexId)
    }

    fun encodeFull(tableId: Int, indexId: Int, payload: ByteArray): ByteArray {
        return encodeValue(tableId) + encodeValue(0x01) + encodeValue(indexId) + payload
    }

    // Поле запроса: u16 little-endian.
    fun encodeValue(value: Int): ByteArray = ByteUtils.toBytes16(value)

    // Слово u32 little-endian (состояние блокировки при разблокировке).
    fun encodeRaw(value: Int): ByteArray = ByteUtils.toBytes32(value)
}
