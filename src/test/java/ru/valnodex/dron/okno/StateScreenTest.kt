/*
 * Exercises the State screen's jobs on one session per test over a temp SettingsStore. The session
 * connects a DemoDrone, takes a snapshot that also reads the battery, and makes a backup that
 * unblocks writing. It also sends an unidentified model's parameter table to a local HttpServer.
 * await runs one Session job and waits for its background work, so each assertion sees finished
 * state. The repository is the session's own, so what the session stored is read back from it
 * directly.
 */
package ru.valnodex.dron.okno

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The State screen's jobs through Session as main builds it: snapshot, backup, battery, sending an unknown model. */
class StateScreenTest {
    private val catalog = CatalogData.loadDefault()
    private val store = SettingsStore(createTempDirectory("sostoyanie").toFile())
    private val s = newSession(store, catalog)
    private val repository = s.repository

    private fun await(job: Session.() -> Unit) {
        s.job()
        s.awaitIdle()
    }

    @Test
    fun `a snapshot is stored and read with the battery, then backed up`() {
        // Battery block 2 only: voltage, current, capacities, temperature (tenths of °C), cells, charge.
        val block2 = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0).putInt(7912).putInt(-1250).putInt(2180).putInt(1420).putShort(312).put(2).put(65).array()
        // The extra map gives the responder these bytes for battery block 2.
        await { addPort("ttySOST") { DemoDrone(DroneResponder(catalog.models.first(), "SN7", mapOf(2 to block2))) } }
        assertNull(s.snapshot)
        // There is no snapshot yet, so the backup fails with an error and stores nothing.
        await { makeBackup() }
        assertTrue(s.statusIsError)
        assertTrue(s.backups.isEmpty())

        await { takeSnapshot() }
        val key = s.storageKey!!
        val params = s.snapshotParams!!.params
        assertEquals(params.map { it.fullName }.toSet(), s.values.keys)
        assertEquals(s.values, repository.loadLatestSnapshot(key)?.values)
        // The first snapshot is also written as a TSV file under pervye-snimki, named by the
        // storage key.
        assertNotNull(store.readFile("pervye-snimki/$key.tsv"))
        assertEquals(65, s.battery?.remainingChargeCapacityPercent)
        assertEquals(31.2, s.battery?.temperatureCelsius)
        assertNull(s.battery?.cycleCount)
        // Writing stays blocked until a backup of this snapshot exists; after the backup below the
        // reason is gone.
        assertEquals(Strings.get("нет бэкапа с этого снимка: сделай бэкап"), s.writeBlockReason)

        await { makeBackup() }
        assertEquals(s.values, repository.loadBackup(key, s.backups.single())?.values)
        assertNull(s.writeBlockReason)
    }

    @Test
    fun `an unknown model's table goes to the developer's service, a refusal is shown`() {
        var answer = 200
        val received = mutableListOf<String>()
        // Port 0 on loopback lets the system pick a free port; the handler records path and body
        // and answers with whatever status answer holds at that moment.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                received += ex.requestURI.path + "\n" + ex.requestBody.readBytes().decodeToString()
                ex.sendResponseHeaders(answer, -1)
                ex.close()
            }
            start()
        }
        try {
            // The uploader is replaced by one aimed at the local server's address.
            s.parametersUploader = { DvizhokSoedineniya { "http://127.0.0.1:${server.address.port}" }.otpravitParametry(it) }
            val stranger = catalog.models.first().copy(prints = listOf(0x0BADF00DL to 9999))
            await { addPort("ttyNEW") { DemoDrone(DroneResponder(stranger, "SN8")) } }
            assertNull(s.droneInfo)
            await { takeSnapshot() }
            await { sendParameters() }
            assertEquals(SendState.Otpravleno, s.sendState)
            val lines = received.single().lines()
            assertEquals("/api/parametry", lines[0])
            // The fingerprint goes out as lower-case hex without a leading zero, then its second
            // value, tab-separated.
            assertTrue("#otpechatok\tbadf00d\t9999" in lines, lines.toString())
            val p = s.snapshotParams!!.params.first()
            // Each parameter row starts with table, index and type separated by tabs and also
            // carries the full name.
            assertTrue(lines.any { it.startsWith("${p.table}\t${p.index}\t${p.type}\t") && p.fullName in it }, lines.toString())

            // The same handler now answers 500, which sets the send state to Oshibka and puts an
            // error on the status line.
            answer = 500
            await { sendParameters() }
            assertEquals(SendState.Oshibka, s.sendState)
            assertTrue(s.statusIsError)
            assertFalse(s.statusMessage.isBlank())
        } finally {
            server.stop(0)
        }
    }
}
