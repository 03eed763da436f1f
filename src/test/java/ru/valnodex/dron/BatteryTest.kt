/*
 * Tests reading a battery snapshot over a fake transport that answers four numbered blocks. Each
 * block reply starts with a two-byte zero status. The expected BatteryData shows which field each
 * block fills. The last test feeds the block parsers directly, to pin down their rules for length,
 * date, temperature, cell count and text.
 */
package ru.valnodex.dron

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BatteryTest {
    /**
     * Packed date: year minus 1980 shifted up 9 bits, month shifted up 5, day in the low 5 bits.
     * Here that is 41, 5 and 17, which must come back as 2021-05-17.
     */
    private val date = ((2021 - 1980) shl 9) or (5 shl 5) or 17

    /**
     * Replies keyed by command id: 1 holds design capacity, cycle count, design voltage and date;
     * 2 holds the live values, with 2981 expected back as 25.0 °C and the last two bytes as cell
     * count and percent; 3 holds a count and the cell voltages; 4 holds text.
     */
    private val blocks = mapOf(
        1 to u16(0) + u32(2450) + u16(37) + u32(7700) + u16(date),
        2 to u16(0) + u32(8123) + u32(-1500) + u32(2300) + u32(1200) + u16(2981) + byteArrayOf(2, 52),
        3 to u16(0) + byteArrayOf(2) + u16(4061) + u16(4062),
        4 to u16(0) + "BC123456".toByteArray(),
    )

    /**
     * Answers only requests to receiver 11 in set 13 whose command id is listed; anything else
     * gets no reply, which is how a silent block is staged.
     */
    private fun battery(vararg answered: Int) = AnsweringTransport { req ->
        if (req.receiver == 11 && req.cmdSet == 13 && req.cmdId in answered) blocks[req.cmdId] else null
    }

    @Test
    fun `battery blocks are read into their own fields`() {
        val battery = battery(1, 2, 3, 4).apply { chunk = 6 }
        val data = readSnapshot(battery, timeoutMs = 50)

        assertEquals(
            BatteryData(
                voltageMv = 8123, currentMa = -1500, fullChargeCapacityMah = 2300, remainingCapacityMah = 1200,
                temperatureCelsius = 25.0, cellCount = 2, remainingChargeCapacityPercent = 52,
                designCapacityMah = 2450, designVoltageMv = 7700, cycleCount = 37, productionDateIso = "2021-05-17",
                cellVoltagesMv = listOf(4061, 4062), extraText = "BC123456",
            ),
            data,
        )
        // PC index 1 (42) asks the battery (11), set 13, blocks 1..4 numbered from 100.
        val requests = battery.requests.map { Protocol.parseFrame(it) }
        assertEquals(listOf(1, 2, 3, 4), requests.map { it.cmdId })
        assertEquals(listOf(100, 101, 102, 103), requests.map { it.seq })
        assertEquals(setOf(Triple(42, 11, 13)), requests.map { Triple(it.sender, it.receiver, it.cmdSet) }.toSet())
    }

    @Test
    fun `a silent block leaves only its fields empty, a silent battery gives nothing`() {
        val data = readSnapshot(battery(1, 3, 4), timeoutMs = 30)!!
        assertNull(data.voltageMv)
        assertNull(data.remainingChargeCapacityPercent)
        // The cell count then comes from the design voltage (7700 / 3800, rounded).
        assertEquals(2, data.cellCount)
        assertEquals(2450, data.designCapacityMah)
        assertNull(readSnapshot(battery(), timeoutMs = 30))
    }

    @Test
    fun `block rules`() {
        // A date outside 2010..2040 or an impossible month is left out; short blocks give nothing.
        val oldDate = ((2005 - 1980) shl 9) or (5 shl 5) or 17
        assertNull(parseStatic(u16(0) + u32(1) + u16(1) + u32(1) + u16(oldDate))!!.manufactureDateIso)
        assertNull(parseStatic(u16(0) + u32(1) + u16(1) + u32(1) + u16((41 shl 9) or (13 shl 5) or 1))!!.manufactureDateIso)
        // Thirteen bytes are one short: the status takes 2 and the static fields 4, 2, 4 and 2,
        // which makes 14.
        assertNull(parseStatic(ByteArray(13)))
        // Likewise 21 bytes, one short of the 22 that the status and the dynamic fields of block 2
        // take.
        assertNull(parseDynamics(ByteArray(21)))
        // Temperatures up to 2000 are tenths of a degree Celsius.
        assertEquals(-5.5, parseDynamics(ByteArray(18) + u16(-55) + byteArrayOf(0, 0))!!.temperaturaC)
        // A count that runs past the end keeps the words that are there; fewer than two are nothing.
        assertEquals(listOf(1, 2), parseCellVoltages(u16(0) + byteArrayOf(5) + u16(1) + u16(2)))
        assertNull(parseCellVoltages(u16(0) + byteArrayOf(1) + u16(1)))
        assertEquals("AB1", parseText(u16(0) + byteArrayOf(0x41, 0x0A, 0x42, 0x31)))
        assertNull(parseText(u16(0) + byteArrayOf(0x41, 0x42)))
    }
}
