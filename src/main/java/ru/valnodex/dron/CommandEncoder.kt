package ru.valnodex.dron

object CommandEncoder {

    fun encodeEmpty(): ByteArray {
        return encodeRaw(0x01)
    }

    // То же, что encodeEmpty (так зовёт DroneClient).
    fun empty(): ByteArray = encodeEmpty()

    fun encode(commandCode: Int): ByteArray {
        return encodeValue(commandCode)
    }

    fun encodePair(commandCode: Int, secondByte: Int): ByteArray {
        return encodeValue(commandCode) + encodeValue(secondByte)
    }

    fun encodeTriple(commandCode: Int, secondByte: Int): ByteArray {
        // The fixed 0x01 always sits between the command code and the second byte; encodeFull
        // appends the payload after those three.
        return encodeValue(commandCode) + encodeValue(0x01) + encodeValue(secondByte)
    }

    fun encodeFull(commandCode: Int, secondByte: Int, payload: ByteArray): ByteArray {
        return encodeValue(commandCode) + encodeValue(0x01) + encodeValue(secondByte) + payload
    }

    // Поле запроса: u16 little-endian.
    fun encodeValue(value: Int): ByteArray = ByteUtils.toBytes16(value)

    // Слово u32 little-endian (состояние блокировки при разблокировке).
    fun encodeRaw(value: Int): ByteArray = ByteUtils.toBytes32(value)
}
