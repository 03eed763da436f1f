/*
 * Builds and checks the byte frames exchanged with the device. buildFrame writes the header,
 * payload and both checksums; parseFrame reads them back and reports validity without throwing.
 * FrameSplitter relies on START, crc8 and MIN_FRAME_SIZE to find frame boundaries in a stream, and
 * ByteUtils reads the little-endian words.
 */
package ru.valnodex.dron

/**
 * Кадр обмена с дроном (DUML v1):
 *
 * `0x55` | u16 LE: длина кадра (биты 0–9) и версия 1 (биты 10–15) | CRC8 байтов 0–2 |
 * отправитель | получатель (тип устройства в битах 0–4, номер в битах 5–7) | u16 LE номер кадра |
 * тип команды (бит 7 — ответ, биты 5–6 — вид подтверждения) | набор команд | команда |
 * данные | CRC16 LE всего предыдущего.
 *
 * Заголовок 11 байт и CRC16 2 байта: кадр не короче 13 байт.
 */
object Protocol {
    const val START: Int = 0x55
    const val HEADER_SIZE: Int = 11
    const val MIN_FRAME_SIZE: Int = 13
    /**
     * This is the largest value the 10-bit length field holds, 1023 bytes, so a payload can be at
     * most 1010 bytes.
     */
    const val MAX_FRAME_SIZE: Int = 0x3FF
    private const val VERSION = 1
    private const val CRC8_SEED = 0x77
    private const val CRC16_SEED = 0x3692

    /** Разобранный кадр; [isValid] — старт, длина, версия и обе CRC сошлись. */
    class Frame(
        val isValid: Boolean,
        val isReply: Boolean,
        val sender: Int,
        val receiver: Int,
        val seq: Int,
        val cmdType: Int,
        val cmdSet: Int,   // набор команд
        val cmdId: Int,    // команда
        val payload: ByteArray,
    )

    /** Байт без знака, 0..255. */
    fun readU8(payload: ByteArray, offset: Int): Int = payload[offset].toInt() and 0xFF

    /**
     * Собирает кадр от [sender] к [receiver]: набор [cmdSet], команда [cmdId], тип команды
     * [cmdType] (0x40 — запрос с подтверждением после исполнения, 0x80 и выше — ответ).
     */
    fun buildFrame(
        sender: Int,
        receiver: Int,
        cmdSet: Int,
        cmdId: Int,
        cmdType: Int,
        payload: ByteArray,
        seq: Int,
    ): ByteArray {
        // An empty payload, as in the handshake, gives a 13-byte frame.
        val length = MIN_FRAME_SIZE + payload.size
        // Rejecting this here keeps the length from spilling into the version bits.
        require(length <= MAX_FRAME_SIZE) { Messages.format("кадр длиннее %s байт", MAX_FRAME_SIZE) }
        val frame = ByteArray(length)
        frame[0] = START.toByte()
        // For length 13 the word is 0x040D, written low byte first as 0D 04.
        val lengthWord = length or (VERSION shl 10)
        frame[1] = (lengthWord and 0xFF).toByte()
        frame[2] = (lengthWord shr 8).toByte()
        // CRC8 covers only the start and length bytes, so a reader can trust the length before the
        // whole frame has arrived.
        frame[3] = crc8(frame, 0, 3).toByte()
        frame[4] = sender.toByte()
        frame[5] = receiver.toByte()
        // The sequence number goes low byte first; bits above 16 are dropped.
        frame[6] = (seq and 0xFF).toByte()
        frame[7] = ((seq shr 8) and 0xFF).toByte()
        frame[8] = cmdType.toByte()
        frame[9] = cmdSet.toByte()
        frame[10] = cmdId.toByte()
        payload.copyInto(frame, HEADER_SIZE)
        // CRC16 covers every byte before its own two, so it must be computed after all the other
        // fields are written.
        val crc = crc16(frame, 0, length - 2)
        frame[length - 2] = (crc and 0xFF).toByte()
        frame[length - 1] = (crc shr 8).toByte()
        return frame
    }

    /** Разбирает один кадр; негодный кадр даёт [Frame.isValid] = false, без исключения. */
    fun parseFrame(candidate: ByteArray): Frame {
        // Input too short to hold a header and CRC is refused before any index is read.
        if (candidate.size < MIN_FRAME_SIZE) {
            return Frame(false, false, 0, 0, 0, 0, 0, 0, ByteArray(0))
        }
        val lengthWord = ByteUtils.readU16(candidate, 1)
        // The length field must equal the candidate's exact size, so a candidate with trailing
        // bytes is invalid.
        val valid = readU8(candidate, 0) == START &&
            (lengthWord and 0x3FF) == candidate.size &&
            (lengthWord shr 10) == VERSION &&
            crc8(candidate, 0, 3) == readU8(candidate, 3) &&
            crc16(candidate, 0, candidate.size - 2) == ByteUtils.readU16(candidate, candidate.size - 2)
        // Fields are filled even when valid is false, so callers must check isValid before using
        // them.
        val cmdType = readU8(candidate, 8)
        return Frame(
            isValid = valid,
            isReply = (cmdType and 0x80) != 0,
            sender = readU8(candidate, 4),
            receiver = readU8(candidate, 5),
            seq = ByteUtils.readU16(candidate, 6),
            cmdType = cmdType,
            cmdSet = readU8(candidate, 9),
            cmdId = readU8(candidate, 10),
            payload = candidate.copyOfRange(HEADER_SIZE, candidate.size - 2),
        )
    }

    /** Байты через пробел в hex, для сообщений. */
    fun toHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

    /** CRC8 заголовка: отражённый многочлен 0x31, начальное 0x77. */
    fun crc8(data: ByteArray, from: Int, count: Int): Int {
        // Processes bits least significant first; 0x8C is 0x31 with its bit order reversed.
        var crc = CRC8_SEED
        for (i in from until from + count) {
            crc = crc xor readU8(data, i)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8C else crc ushr 1 }
        }
        return crc
    }

    /** CRC16 кадра: отражённый многочлен 0x1021, начальное 0x3692. */
    fun crc16(data: ByteArray, from: Int, count: Int): Int {
        var crc = CRC16_SEED
        for (i in from until from + count) {
            crc = crc xor readU8(data, i)
            // Same bitwise loop as crc8; 0x8408 is 0x1021 with its bit order reversed.
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
        }
        return crc
    }
}
