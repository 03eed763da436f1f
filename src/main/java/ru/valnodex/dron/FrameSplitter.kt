/*
 * Reassembles frames from a byte stream whose reads may cut frames anywhere. The buffer keeps
 * state between calls, so each stream needs its own instance. CRC16 is not checked here;
 * parseFrame does that.
 */
package ru.valnodex.dron

/**
 * Режет поток байт на кадры: ищет `0x55` с верной CRC8 заголовка и отрезает по длине.
 * Недошедший хвост кадра хранится до следующего [split]; мусор между кадрами отбрасывается.
 */
class FrameSplitter {
    private var buffer = ByteArray(0)

    /** Добавляет [data] к хвосту и возвращает все целые кадры по порядку. */
    fun split(data: ByteArray): List<ByteArray> {
        buffer += data
        val frames = mutableListOf<ByteArray>()
        var pos = 0
        while (true) {
            // Bytes skipped here are dropped by the final copy.
            while (pos < buffer.size && Protocol.readU8(buffer, pos) != Protocol.START) pos++
            if (buffer.size - pos < 4) break
            // Only the low 10 bits give the length; the version bits are not checked here.
            val length = ByteUtils.readU16(buffer, pos + 1) and 0x3FF
            // A stray 0x55 in noise or payload usually fails the header CRC8, and moving one byte
            // resumes the search.
            if (Protocol.crc8(buffer, pos, 3) != Protocol.readU8(buffer, pos + 3) || length < Protocol.MIN_FRAME_SIZE) {
                pos++
                continue
            }
            // The frame is incomplete: stop and keep it from pos, so the next call can finish it.
            if (buffer.size - pos < length) break
            frames += buffer.copyOfRange(pos, pos + length)
            pos += length
        }
        // If no start byte was found, pos equals size and the buffer becomes empty.
        buffer = buffer.copyOfRange(pos, buffer.size)
        return frames
    }
}
