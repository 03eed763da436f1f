/*
 * Checks how the Remote screen's frames are built and where they are sent. It uses the shipped
 * codes table and RemoteFrames, then sends frames through a Session connected to a demo drone over
 * a recording transport. The recorded bytes are split back into frames, so they can be compared
 * one by one with what was built. A last test starts and stops TcpKeepAlive against a local socket
 * that never answers. It counts live threads by name to see that exactly one remains, and that
 * stop ends it.
 */
package ru.valnodex.dron.okno

import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.valnodex.dron.FrameSplitter
import ru.valnodex.dron.Protocol
import ru.valnodex.dron.Transport

/** The Remote screen's frames and where they go, from the shipped codes table and frame data. */
class RemoteScreenTest {
    private val catalog = CatalogData.loadDefault()

    @Test
    fun `each action builds its frames through the frame layer, 4G with the serial number`() {
        val payloads = mutableMapOf<String, List<Byte>>()
        // Each action paired with its expected number of frames: 128 for each 4G action, one for
        // the others.
        for ((action, count) in listOf("fcc" to 1, "ce" to 1, "led-vkl" to 1, "led-vykl" to 1, "4g-vkl" to 128, "4g-vykl" to 128)) {
            val frames = RemoteFrames.build("mini-2", action, "SN42")
            assertEquals(count, frames.size, action)
            val parsed = frames.map { Protocol.parseFrame(it) }
            assertTrue(parsed.all { it.isValid && !it.isReply }, action)
            // Sequence numbers must not repeat within one action's frames.
            assertEquals(count, parsed.map { it.seq }.toSet().size, action)
            payloads[action] = parsed.first().payload.toList()
        }
        // The first 4G frame's payload ends with the serial number's bytes.
        assertTrue(payloads.getValue("4g-vkl").toByteArray().decodeToString().endsWith("SN42"))
        // Each action of a pair sends its own data.
        for ((on, off) in listOf("fcc" to "ce", "led-vkl" to "led-vykl", "4g-vkl" to "4g-vykl")) {
            assertTrue(payloads[on] != payloads[off], on)
        }
    }

    @Test
    fun `the codes table says where the frames go, and a drone-bound model's frames reach the connected drone`() {
        // The name "dji mini 2" and the upper-case code "AIR-3" both find their entries.
        val remote = RemoteFrames.findModel(catalog.codes, "dji mini 2")!!
        val drone = RemoteFrames.findModel(catalog.codes, "AIR-3")!!
        assertEquals("mini-2" to "air-3", remote.kod to drone.kod)
        assertNull(RemoteFrames.findModel(catalog.codes, " "))
        // A model whose frames go to the remote needs a port even when the last argument is true.
        assertEquals(Strings.get("выбери порт пульта"), RemoteFrames.routeProblem(remote, null, true))
        assertNull(RemoteFrames.routeProblem(remote, "ttyUSB0", false))
        // For a drone-bound model, false gives the connect-to-drone message, while true at 534
        // lets the frames through without a port.
        assertEquals(Strings.get("для этой модели кадры идут в USB-C дрона: подключись к дрону"), RemoteFrames.routeProblem(drone, null, false))
        assertNull(RemoteFrames.routeProblem(drone, null, true))

        val s = newSession(catalog = catalog)
        val got = mutableListOf<ByteArray>()
        val demo = DemoDrone(DroneResponder(catalog.models.first { it.kod == drone.kod }, "SN9"))
        // Delegates everything to the demo drone, but splits each write into frames and records
        // them first.
        s.addPort("ttyDRON") { object : Transport by demo { override fun write(data: ByteArray) { got += FrameSplitter().split(data); demo.write(data) } } }
        s.awaitIdle()
        // Forgets what the connection itself wrote, so only the remote frames are compared.
        got.clear()
        val frames = RemoteFrames.build(drone.kod, "led-vkl")
        s.sendRemoteFrames(frames, null, Strings.get("Подсветка лучей включена."))
        s.awaitIdle()
        // The drone received the built frames unchanged and in the same order.
        assertEquals(frames.map { it.toList() }, got.map { it.toList() })
        assertEquals(Strings.get("Подсветка лучей включена."), s.statusMessage)
    }

    @Test
    fun `a keep-alive stopped and started again mid-handshake runs one thread, and stop ends it`() {
        ServerSocket(0).use { remote ->
            // The remote takes the connection and never answers, so each handshake waits it out.
            Thread { val held = mutableListOf<Any>(); runCatching { while (true) held += remote.accept() } }.apply { isDaemon = true; start() }
            val keepAlive = TcpKeepAlive("127.0.0.1", remote.localPort, 50)
            // Counts live threads by the name the keep-alive gives its thread.
            fun threads() = Thread.getAllStackTraces().keys.count { it.name == "SkyTune-TCP-Keepalive" && it.isAlive }
            // Polls every 20 ms for up to six seconds, then asserts, so a slow thread start or end
            // doesn't fail the test.
            fun waitFor(count: Int) {
                val end = System.currentTimeMillis() + 6_000
                while (threads() != count && System.currentTimeMillis() < end) Thread.sleep(20)
                assertEquals(count, threads())
            }
            keepAlive.start()
            // The pause lets the first connection open while its handshake is still waiting, and
            // then stop and start come straight after.
            Thread.sleep(300)
            keepAlive.stop()
            keepAlive.start()
            waitFor(1)
            keepAlive.stop()
            waitFor(0)
        }
    }
}
