/*
 * Tests DroneClient against a scripted flight controller that keeps parameter values and a lock
 * flag between requests. The main path unlocks, fetches the table fingerprint, reads two
 * descriptions, then reads and writes values encoded by ValueCodec. Other tests cover a retried
 * lost reply, a reply hidden among noise and bad frames, silence, refusals and the codec itself.
 */
package ru.valnodex.dron

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DroneClientTest {
    private val crc = 0xDEADBEEFL

    /** Descriptions of table 0: an i16 and a float parameter, as the flight controller sends them. */
    private val descriptions = mapOf(
        0 to u16(0) + u16(0) + u16(0) + u16(5) + u16(2) + u32(-10) + u32(-100) + u32(100) + "g_config_a|alt_a".toByteArray() + 0,
        1 to u16(0) + u16(0) + u16(1) + u16(8) + u16(4) + u32(1.0f.toRawBits()) + u32(0.5f.toRawBits()) +
            u32(3.0f.toRawBits()) + "control_gain".toByteArray() + 0,
    )

    /** A flight controller: refuses writes until unlocked with lock state 1. */
    private fun flightController(): AnsweringTransport {
        // Current values are kept as raw encoded bytes per parameter index: type 5 starts at -20.0
        // and type 8 at 1.5.
        val values = mutableMapOf(0 to ValueCodec.encode(5, -20.0)!!, 1 to ValueCodec.encode(8, 1.5)!!)
        // Captured by the reply lambda below, so an unlock request changes how later writes are
        // answered.
        var locked = true
        return AnsweringTransport { req ->
            val p = req.payload
            // 223 is what unlock sends and 224 what getFingerprint sends, as the first request and
            // the 0xe0 error text show; 225, 226 and 227 serve descriptions, reads and writes.
            when (req.cmdId) {
                // A lock state of 1, as a little-endian u32, unlocks and is answered 0; any other
                // value gets 1, a refusal.
                223 -> if (ByteUtils.readU32(p, 0) == 1L) byteArrayOf(0).also { locked = false } else byteArrayOf(1)
                // Only table 0 is known: status 0, a zero word, the CRC and a count of 2. Any
                // other table gets status 7.
                224 -> if (ByteUtils.readU16(p, 0) == 0) u16(0) + u16(0) + u32(crc.toInt()) + u32(2) else u16(7)
                225 -> descriptions[ByteUtils.readU16(p, 2)] ?: u16(1)
                // Echoes the table word and the index word of the request, then the stored value
                // bytes.
                226 -> u16(0) + p.copyOfRange(0, 2) + p.copyOfRange(4, 6) + values.getValue(ByteUtils.readU16(p, 4))
                227 -> {
                    val index = ByteUtils.readU16(p, 4)
                    if (locked) u16(1) else {
                        // Everything after the 6-byte header is taken as the new value.
                        values[index] = p.copyOfRange(6, p.size)
                        u16(0) + p.copyOfRange(0, 2) + p.copyOfRange(4, 6) + values.getValue(index)
                    }
                }
                else -> null
            }
        }
    }

    @Test
    fun `unlocks, identifies the table, describes, reads and writes a parameter`() {
        val drone = flightController()
        val client = DroneClient(drone)

        // Must come first: the refusal test shows that writes before it are refused.
        client.unlock()
        assertEquals(Fingerprint(0, crc, 2), client.getFingerprint(0))
        val height = client.getParameter(0, 0)!!.toParamInfo()
        assertEquals(ParamInfo(0, 0, 5, 2, -10.0, -100.0, 100.0, "g_config_a|alt_a"), height)
        val gain = client.getParameter(0, 1)!!.toParamInfo()
        assertEquals(listOf(1.0, 0.5, 3.0), listOf(gain.factoryValue, gain.minValue, gain.maxValue))

        assertEquals(-20.0, ValueCodec.decode(height.type, client.readBytes(0, 0, height.size)!!))
        client.writeBytes(0, 0, ValueCodec.encode(height.type, 42.0)!!)
        assertEquals(42.0, ValueCodec.decode(height.type, client.readBytes(0, 0, height.size)!!))
        client.writeBytes(0, 1, ValueCodec.encode(gain.type, 2.25)!!)
        assertEquals(2.25, ValueCodec.decode(gain.type, client.readBytes(0, 1, gain.size)!!))

        // Requests go from the PC (10) to the flight controller (3), set 3, numbered from 0x1000.
        val first = Protocol.parseFrame(drone.requests.first())
        assertTrue(first.isValid && !first.isReply)
        // 0x40 marks a request; replies are built with 0x80, as the stale frame in a later test
        // shows.
        assertEquals(listOf(10, 3, 3, 223, 0x40, 0x1000), listOf(first.sender, first.receiver, first.cmdSet, first.cmdId, first.cmdType, first.seq))
        assertContentEquals(byteArrayOf(1, 0, 0, 0), first.payload)
        // Every request takes the next sequence number, with no gap.
        assertEquals((0x1000 until 0x1000 + drone.requests.size).toList(), drone.requests.map { Protocol.parseFrame(it).seq })
    }

    @Test
    fun `a lost reply is asked for again with the same frame`() {
        // The transport withholds its first reply, so the client has to time out and send again.
        val drone = flightController().apply { dropReplies = 1 }
        assertEquals(Fingerprint(0, crc, 2), DroneClient(drone).getFingerprint(0))
        assertEquals(2, drone.requests.size)
        // Identical bytes mean the retry reuses the sequence number rather than taking a new one.
        assertContentEquals(drone.requests[0], drone.requests[1])
    }

    @Test
    fun `a reply cut into pieces behind noise, a stale frame and a broken frame is still matched`() {
        // A reply numbered 0x0FFF, just before the client's first number, carrying CRC 1; matching
        // it would give the wrong fingerprint.
        val stale = Protocol.buildFrame(3, 10, 3, 224, 0x80, u16(0) + u16(0) + u32(1) + u32(1), 0x0FFF)
        // Carries the right number 0x1000 and CRC 2, but byte 12 is bumped after building, so the
        // frame no longer checks out.
        val broken = Protocol.buildFrame(3, 10, 3, 224, 0x80, u16(0) + u16(0) + u32(2) + u32(2), 0x1000)
            .also { it[12] = (it[12] + 1).toByte() }
        val drone = flightController().apply {
            // Four noise bytes, then both decoy frames, all ahead of the real reply.
            prefix = byteArrayOf(0x55, 0x01, 0x7F, 0x13) + stale + broken
            chunk = 5
        }
        assertEquals(Fingerprint(0, crc, 2), DroneClient(drone).getFingerprint(0))
        assertEquals(1, drone.requests.size)
    }

    @Test
    fun `no reply after every attempt gives NoReplyException in the current language`() {
        val silent = AnsweringTransport { null }
        // With three attempts and a 30 ms timeout, the message names command 224 in hex as 0xe0.
        val error = assertFailsWith<NoReplyException> { DroneClient(silent, timeoutMs = 30).getFingerprint(0) }
        assertEquals("дрон не ответил на команду 0xe0 за 3 попытки", error.message)
        assertEquals(3, silent.requests.size)

        // The translated template still receives the command id and the attempt count through its
        // two %s slots.
        TranslatorHolder.translator = { if (it.startsWith("дрон не ответил")) "no reply to 0x%s after %s tries" else it }
        try {
            // retries = 1 sends a single attempt, and unlock's command 223 shows as 0xdf.
            val translated = assertFailsWith<NoReplyException> { DroneClient(silent, timeoutMs = 30, retries = 1).unlock() }
            assertEquals("no reply to 0xdf after 1 tries", translated.message)
        } finally {
            TranslatorHolder.translator = { it }
        }
    }

    @Test
    fun `refusals of the drone`() {
        val client = DroneClient(flightController())
        // Writing before unlocking is refused.
        assertFailsWith<RejectedException> { client.writeBytes(0, 0, u16(1)) }
        // A non-zero status: no fingerprint of an unknown table, no description past the table's end.
        assertNull(client.getFingerprint(5))
        assertNull(client.getParameter(0, 9))

        val wrongLock = AnsweringTransport { req -> if (req.cmdId == 223) byteArrayOf(1) else null }
        assertFailsWith<RejectedException> { DroneClient(wrongLock).unlock() }
        // Six bytes with status 0 are too short for a description, and that is an exception,
        // unlike a non-zero status.
        val shortDescription = AnsweringTransport { u16(0) + u16(0) + u16(0) }
        assertFailsWith<RejectedException> { DroneClient(shortDescription).getParameter(0, 0) }
        val refusedRead = AnsweringTransport { u16(3) + u16(0) + u16(0) + u16(0) }
        assertNull(DroneClient(refusedRead).readBytes(0, 0, 2))
    }

    @Test
    fun `values are converted by parameter type`() {
        // Types 0 to 3 are unsigned and 4 to 7 signed, at 1, 2, 4 and 8 bytes; type 8 is 4 bytes,
        // 9 is 8 bytes and 11 is 1 byte.
        assertEquals(listOf(1, 2, 4, 8, 1, 2, 4, 8, 4, 8, 1), (0..11).filter { it != 10 }.map { ValueCodec.byteSize(it) })
        assertNull(ValueCodec.byteSize(10))
        assertNull(ValueCodec.encode(10, 1.0))
        // Signed types extend the sign, unsigned ones don't.
        assertEquals(-1.0, ValueCodec.decode(4, byteArrayOf(-1)))
        assertEquals(255.0, ValueCodec.decode(0, byteArrayOf(-1)))
        assertEquals(4294967295.0, ValueCodec.decode(2, byteArrayOf(-1, -1, -1, -1)))
        assertEquals(-2.0, ValueCodec.decode(7, ValueCodec.encode(7, -2.0)!!))
        // Integers are rounded on write; floats and doubles keep their bits.
        assertContentEquals(byteArrayOf(3, 0), ValueCodec.encode(1, 2.6))
        assertEquals(0.1f.toDouble(), ValueCodec.decode(8, ValueCodec.encode(8, 0.1)!!))
        assertEquals(0.1, ValueCodec.decode(9, ValueCodec.encode(9, 0.1)!!))
        // Too few bytes for the type gives no value.
        assertNull(ValueCodec.decode(2, byteArrayOf(1, 2)))
        // Limits in a description are 4 bytes: signed for signed types, float for 8 and 9.
        assertEquals(-100.0, ValueCodec.decodeLimit(5, u32(-100)))
        // The same bytes as -100, read unsigned for type 2: 4294967296 - 100 = 4294967196.
        assertEquals(4294967196.0, ValueCodec.decodeLimit(2, u32(-100)))
        // A type 9 value is 8 bytes, but its limit is still a 4-byte float.
        assertEquals(0.5, ValueCodec.decodeLimit(9, u32(0.5f.toRawBits())))
    }
}
