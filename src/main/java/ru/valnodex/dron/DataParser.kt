/*
 * Queries a battery over a Transport and decodes its reply payloads into BatteryData. readSnapshot
 * writes one request per block id 1 to 4, each tagged with sequence number 100 plus its position,
 * waits for the matching reply through receiveReply and one shared FrameSplitter, then hands the
 * payload to the parser for that block. The private readers decode little-endian integers at fixed
 * offsets, and each block parser returns null when its payload is too short or fails its sanity
 * check. Blocks that time out or fail are skipped.
 */
package ru.valnodex.dron

import kotlin.math.roundToInt
import kotlin.time.TimeSource

/**
 * Low byte first: bytes 0x34, 0x12 give 0x1234; the caller must keep offset + 1 inside the array.
 */
private fun readU16(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

/**
 * Reinterprets the u16 as signed, so 0xFFFF becomes -1.
 */
private fun readI16(bytes: ByteArray, offset: Int): Int =
    readU16(bytes, offset).toShort().toInt()

private fun readI32(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xFF) or
        ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
        ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
        ((bytes[offset + 3].toInt() and 0xFF) shl 24)

/**
 * Masking the sign-extended Int keeps words above 0x7FFFFFFF positive, so 0xFFFFFFFF gives
 * 4294967295.
 */
private fun readU32(bytes: ByteArray, offset: Int): Long =
    readI32(bytes, offset).toLong() and 0xFFFFFFFFL

fun parseStatic(payload: ByteArray): BatteryStatic? {
    // The highest field read ends at byte 13, so 14 bytes is the minimum.
    if (payload.size < 14) return null
    val designCapacity = readU32(payload, 2).toInt()
    val cycleCount = readU16(payload, 6)
    // Packed date: years since 1980, month and day
    val dateWord = readU16(payload, 12)
    // Example: word 23151 gives year 45 + 1980 = 2025, month 3 and day 15, formatted below as
    // 2025-03-15.
    val year = (dateWord shr 9) + 1980
    val month = (dateWord shr 5) and 0x0F
    val day = dateWord and 0x1F
    val designVoltageMv = readU32(payload, 8).toInt()

    // Divides the design voltage by 3800 and rounds, so 11400 mV gives 3 cells; zero or negative
    // voltage gives 0.
    val estimatedCells = if (designVoltageMv > 0) {
        (designVoltageMv / 3800.0).roundToInt()
    } else {
        0
    }

    // Month 0 or above 12, day 0, or a year outside 2010..2040 yields null instead of a date
    // string.
    val productionDate = if (month in 1..12 && day >= 1 && year in 2010..2040) {
        "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
    } else {
        null
    }

    return BatteryStatic(
        designCapacityMah = designCapacity,
        cycleCount = cycleCount,
        designVoltageMv = designVoltageMv,
        cellCount = estimatedCells,
        manufactureDateIso = productionDate
    )
}

fun parseDynamics(payload: ByteArray): DinamikaBatarei? {
    // The last byte read is index 21, hence 22 bytes.
    if (payload.size < 22) return null
    val voltage = readU32(payload, 2).toInt()
    val current = readI32(payload, 6)
    val fullCapacity = readU32(payload, 10).toInt()
    val remainingCapacity = readU32(payload, 14).toInt()
    // Read as signed so negative Celsius tenths stay negative; raw 2981 gives (2981 - 2731) / 10 =
    // 25.0, and raw 250 also gives 25.0.
    val rawTemperature = readI16(payload, 18)
    // Values above 2000 are tenths of a kelvin, otherwise tenths of a degree Celsius
    val temperature = if (rawTemperature > 2000) {
        (rawTemperature - 2731) / 10.0
    } else {
        rawTemperature / 10.0
    }
    val cellCount = payload[20].toInt() and 0xFF
    val chargePercent = payload[21].toInt() and 0xFF

    return DinamikaBatarei(
        napryazhenieMv = voltage,
        tokMa = current,
        polnayaEmkostMah = fullCapacity,
        ostavshayasyaEmkostMah = remainingCapacity,
        temperaturaC = temperature,
        kolichestvoBanok = cellCount,
        zaryadProcent = chargePercent
    )
}

fun parseCellVoltages(payload: ByteArray): List<Int>? {
    // Byte 2 holds the count, and each voltage is a u16 starting at offset 3.
    if (payload.size < 3) return null
    val count = payload[2].toInt() and 0xFF
    val numbers = ArrayList<Int>(count)
    for (i in 0 until count) {
        val offset = 3 + i * 2
        // Entries that would run past the payload are dropped, so a count of 4 in a 9-byte payload
        // yields 3 values.
        if (offset + 2 <= payload.size) {
            numbers.add(readU16(payload, offset))
        }
    }
    // Fewer than two values is treated as no data.
    return if (numbers.size >= 2) numbers else null
}

fun parseText(payload: ByteArray): String? {
    if (payload.size < 3) return null
    val text = StringBuilder()
    // Keeps only printable ASCII from byte 2 onward, skipping every other byte; text shorter than
    // 3 characters is treated as absent.
    for (i in 2 until payload.size) {
        val byte = payload[i].toInt() and 0xFF
        if (byte in 0x20..0x7E) {
            text.append(byte.toChar())
        }
    }
    val result = text.toString()
    return if (result.length >= 3) result else null
}

/**
 * Ответ батареи: [isOk] — кадр цел, это ответ и статус в данных 0; [cmdSet] — набор команд,
 * [blockId] — команда (номер блока).
 */
private class BatteryPacket(val isOk: Boolean, val cmdSet: Int, val blockId: Int, val payload: ByteArray)

/**
 * Any exception from parseFrame propagates; readSnapshot wraps this call in runCatching.
 */
private fun parsePacket(bytes: ByteArray): BatteryPacket {
    val frame = Protocol.parseFrame(bytes)
    return BatteryPacket(frame.isValid && frame.isReply && PacketParser.isOk(frame.payload), frame.cmdSet, frame.cmdId, frame.payload)
}

/**
 * Ждёт до [timeoutMs] целый кадр-ответ с номером [seq]: ответ может прийти по частям или вместе
 * с чужими кадрами. Пустой массив — ответа нет.
 */
private fun Transport.receiveReply(frames: FrameSplitter, timeoutMs: Long, seq: Int): ByteArray {
    val clock = TimeSource.Monotonic.markNow()
    while (true) {
        // Remaining time is recomputed each pass, so several partial reads share one deadline.
        val left = timeoutMs - clock.elapsedNow().inWholeMilliseconds
        if (left <= 0L) return ByteArray(0)
        val data = read(left)
        if (data.isEmpty()) return ByteArray(0)
        // Frames that are not replies or carry another sequence number are dropped, and reading
        // continues until a match or the deadline.
        frames.split(data).firstOrNull { Protocol.parseFrame(it).let { f -> f.isReply && f.seq == seq } }?.let { return it }
    }
}

fun readSnapshot(device: Transport, timeoutMs: Long = 350L): BatteryData? {
    var batteryStatic: BatteryStatic? = null
    var batteryDynamics: DinamikaBatarei? = null
    var cellVoltages: List<Int> = emptyList()
    var extra: String? = null
    val frames = FrameSplitter()

    // Each request gets its own sequence number, 100 to 103, so a late reply to an earlier block
    // is not taken for the current one.
    for ((index, blockId) in listOf(1, 2, 3, 4).withIndex()) {
        val request = Protocol.buildFrame(
            42,
            11,
            13,
            blockId,
            0x40,
            byteArrayOf(0x01),
            100 + index
        )
        device.write(request)
        val responseBytes = device.receiveReply(frames, timeoutMs, 100 + index)
        // A timeout returns an empty array, so it and any too-short reply skip only this block.
        if (responseBytes.size < Protocol.MIN_FRAME_SIZE) continue

        val response = runCatching { parsePacket(responseBytes) }.getOrNull()
        if (response == null) continue
        if (!response.isOk || response.cmdSet != 13) continue

        // The parser is chosen by the block id in the reply, not the one requested.
        when (response.blockId) {
            0x01 -> batteryStatic = parseStatic(response.payload)
            0x02 -> batteryDynamics = parseDynamics(response.payload)
            0x03 -> cellVoltages = parseCellVoltages(response.payload) ?: emptyList()
            0x04 -> extra = parseText(response.payload)
        }
    }

    // Null only when every block failed; partial data still gives a result with the missing fields
    // null.
    if (batteryStatic == null && batteryDynamics == null && cellVoltages.isEmpty() && extra == null) {
        return null
    }
    // Cell count prefers the dynamics block and falls back to the estimate from design voltage.
    return BatteryData(
        voltageMv = batteryDynamics?.napryazhenieMv,
        currentMa = batteryDynamics?.tokMa,
        fullChargeCapacityMah = batteryDynamics?.polnayaEmkostMah,
        remainingCapacityMah = batteryDynamics?.ostavshayasyaEmkostMah,
        temperatureCelsius = batteryDynamics?.temperaturaC,
        cellCount = batteryDynamics?.kolichestvoBanok ?: batteryStatic?.cellCount,
        remainingChargeCapacityPercent = batteryDynamics?.zaryadProcent,
        designCapacityMah = batteryStatic?.designCapacityMah,
        designVoltageMv = batteryStatic?.designVoltageMv,
        cycleCount = batteryStatic?.cycleCount,
        productionDateIso = batteryStatic?.manufactureDateIso,
        cellVoltagesMv = cellVoltages,
        extraText = extra
    )
}
