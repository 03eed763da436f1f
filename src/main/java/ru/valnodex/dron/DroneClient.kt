package ru.valnodex.dron

import kotlin.time.TimeSource

// Клиент дрона: отправка команды и ожидание ответа с повторами.
// Ответ принимается, только если совпадают тип, команда и номер кадра.
class DroneClient(
    private val transport: Transport,
    val channel: Int = 3,
    private val timeoutMs: Long = 350,
    private val retries: Int = 3,
    seq: Int = 0x1000,             // начальный номер кадра
    private val deviceId: Int = 10 // id устройства в кадре
) {
    /**
     * One splitter serves every exchange of this client.
     */
    private val frameAssembler = FrameSplitter()
    /**
     * Kept to 16 bits, so 0x1FFFF starts at 0xFFFF.
     */
    private var seq = seq and 0xFFFF

    // Одна посылка и ожидание нужного ответа, с повторами тем же кадром
    // (тот же seq). cmdSet — набор команд, cmdId — команда.
    fun exchange(cmdId: Int, payload: ByteArray, cmdSet: Int = 3): ByteArray {
        // The number is taken before the increment, so the frame and the reply match use the same
        // seq. After 0xFFFF the counter wraps to 0.
        val seq = seq
        this.seq = (this.seq + 1) and 0xFFFF
        val frame = Protocol.buildFrame(
            deviceId, channel, cmdSet,
            cmdId, 0x40, payload, seq
        )
        // Each attempt resends the same frame and waits up to timeoutMs. With the defaults that is
        // about 3 × 350 = 1050 ms before NoReplyException. With retries of 0 nothing is sent.
        repeat(retries) {
            transport.write(frame)
            awaitFrame(cmdSet, cmdId, seq)?.let { return it }
        }
        throw NoReplyException(Messages.format("дрон не ответил на команду 0x%s за %s попытки", cmdId.toString(16), retries))
    }

    // Снятие блокировки параметров.
    fun unlock() {
        val reply = exchange(223, CommandEncoder.encodeUnlock())
        // Only the first byte of the reply is checked.
        if (!PacketParser.isOk(reply)) {
            throw RejectedException(Messages.format("дрон не разблокировал параметры: %s", Protocol.toHex(reply)))
        }
    }

    // Отпечаток таблицы. null — дрон отказал или ответ короткий.
    fun getFingerprint(tableId: Int): Fingerprint? {
        // A missing reply raises NoReplyException rather than returning null.
        val payload = exchange(224, CommandEncoder.encode(tableId))
        return PacketParser.parseFingerprint(payload)
    }

    // Описание параметра [indexId] таблицы [tableId].
    fun getParameter(tableId: Int, indexId: Int): ParamRecord? {
        val payload = exchange(225, CommandEncoder.encodePair(tableId, indexId))
        return PacketParser.parseParam(payload)
    }

    // Чтение [len] байт по адресу [tableId]:[indexId]. null — отказ или короткий ответ.
    fun readBytes(tableId: Int, indexId: Int, len: Int): ByteArray? {
        val payload = exchange(226, CommandEncoder.encodeTriple(tableId, indexId))
        return PacketParser.extractPayload(payload, len)
    }

    // Запись [blob] по адресу [tableId]:[indexId]. Возвращает данные из ответа;
    // при отказе — RejectedException.
    fun writeBytes(tableId: Int, indexId: Int, blob: ByteArray): ByteArray {
        val payload = exchange(
            227, CommandEncoder.encodeFull(tableId, indexId, blob))
        return PacketParser.extractPayloadUpTo(payload, blob.size)
            ?: throw RejectedException(Messages.format("дрон отказал в записи %s:%s", tableId, indexId))
    }

    // Ждём ответ с нужным типом, командой и seq до истечения таймаута.
    private fun awaitFrame(
        cmdSet: Int,
        cmdId: Int,
        seq: Int
    ): ByteArray? {
        // The deadline runs on a monotonic clock. Frames that do not match do not extend the wait.
        val clock = TimeSource.Monotonic.markNow()
        while (true) {
            val left = timeoutMs - clock.elapsedNow().inWholeMilliseconds
            if (left <= 0L) return null
            val data = transport.read(left)
            // An empty receive ends this attempt before the timeout.
            if (data.isEmpty()) return null
            // Frames that do not match are dropped and not kept for a later call.
            for (candidate in frameAssembler.split(data)) {
                val frame = Protocol.parseFrame(candidate)
                if (frame.isValid
                    && frame.isReply
                    && frame.cmdSet == cmdSet
                    && frame.cmdId == cmdId
                    && frame.seq == seq
                ) {
                    return frame.payload
                }
            }
        }
    }
}
