/*
 * Drives a Session from newSession through real connection paths, with a DemoDrone transport over
 * a DroneResponder standing in for the port. It covers identification by table fingerprints and
 * reading one value, an unmatched fingerprint, a silent transport and a missing port. It also
 * covers the auto-connect port selector, and the demo drone of every catalogue model through
 * snapshot, backup, prepareWrite and a write. Every Session call starts background work, so each
 * step is followed by awaitIdle before status, droneInfo, device, values or licenseState are
 * inspected. Each test builds its own session over the shared catalogue, so connection state does
 * not carry between tests.
 */
package ru.valnodex.dron.okno

import kotlin.math.abs
import kotlin.math.max
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.Transport
import ru.valnodex.dron.ValueCodec
import ru.valnodex.dron.formatNumber

/** Подключение через Session так, как его собирает main: порт, опознание, чтение, автоподключение, демо-дрон. */
class SessionConnectionTest {
    /**
     * Passed to every session, so the models used to build responders are the ones the session
     * identifies against.
     */
    private val catalog = CatalogData.loadDefault()

    private fun newSession(): Session = newSession(catalog = catalog)

    // Значения float приходят с точностью float.
    private fun assertClose(expected: Double, actual: Double?, what: String) {
        assertNotNull(actual, what)
        // The tolerance is relative with a floor of 1: for expected 0.5 the bound is 1e-6, for
        // expected 3000 it is 3e-3, so a value rounded to float still matches.
        assertTrue(abs(expected - actual) <= 1e-6 * max(1.0, abs(expected)), "$what: $expected != $actual")
    }

    /**
     * Params whose type has no byte size in ValueCodec are left out; the demo test expects values
     * to hold exactly the remaining set after a snapshot.
     */
    private fun readable(p: ParamInfo) = ValueCodec.byteSize(p.type) != null

    @Test
    fun `a drone on a port is unlocked, identified by its table fingerprints and read`() {
        val model = catalog.models.first()
        val drone = DroneResponder(model, "SN0042")
        val s = newSession()

        // The lambda supplies the transport for the port; awaitIdle then waits until the unlock,
        // identification and table read have all run.
        s.addPort("ttyTEST0") { DemoDrone(drone) }
        s.awaitIdle()

        assertFalse(s.statusIsError, s.statusMessage)
        assertEquals(model.kod, s.droneInfo?.kod)
        assertEquals("SN0042", s.device?.serialNumber)
        assertEquals(drone.tables, s.device?.tables)
        assertEquals(model.adresPoletnika, s.device?.address)
        assertEquals("ttyTEST0", s.chanel)
        assertTrue(s.storageKey!!.endsWith("_SN0042"))
        assertFalse(s.isDemo)
        // A real drone with no stored licence: reading works, writing stays closed.
        assertEquals(DeviceStatus.Absent, s.licenseState)

        val p = model.tablica.params.first(::readable)
        s.readParam(p.fullName)
        s.awaitIdle()
        // The responder holds the value the drone reports, and it is compared with assertClose
        // because it travels as a float.
        assertClose(drone.valueOf(p.fullName)!!, s.values[p.fullName], p.fullName)
    }

    @Test
    fun `an unknown model still connects, a silent drone and a missing port end on the status line`() {
        val s = newSession()
        // Copying the first model with its prints replaced by one unmatched pair gives a drone the
        // session cannot identify, while its tables and answers stay those of a known model.
        val stranger = catalog.models.first().copy(prints = listOf(0x0BADF00DL to 9999))
        s.addPort("ttyTEST1") { DemoDrone(DroneResponder(stranger, "SN1")) }
        s.awaitIdle()
        assertTrue(s.isConnected)
        assertNull(s.droneInfo)
        assertTrue(s.statusMessage.contains(Strings.get("не опознана по отпечатку — работа по снимку")), s.statusMessage)

        // Accepts every write and always times out with no bytes, sleeping the full timeout so the
        // session's wait for an answer really elapses.
        val silent = object : Transport {
            override fun write(data: ByteArray) {}
            override fun read(timeoutMs: Long): ByteArray {
                Thread.sleep(timeoutMs)
                return ByteArray(0)
            }
            override fun close() {}
        }
        s.addPort("ttyTEST2") { silent }
        s.awaitIdle()
        assertFalse(s.isConnected)
        // After no answer the session closes the attempt and holds no transport.
        assertNull(s.transport)
        assertTrue(s.statusIsError)
        assertEquals(Strings.get("полётник не ответил. Закрой DJI Fly и DJI Assistant 2, включи дрон"), s.statusMessage)

        // This path does not exist, so the open fails and the error text names the port.
        s.selectPort("/dev/ttyNOPE77")
        s.awaitIdle()
        assertFalse(s.isConnected)
        assertTrue(s.statusIsError)
        assertTrue(s.statusMessage.contains("ttyNOPE77"), s.statusMessage)
    }

    @Test
    fun `auto-connect takes a supported VID and PID once while it stays listed, never another, and never over a drone`() {
        val s = newSession()
        // Of the two listed ports only dji carries a VID and PID the selector takes; other must
        // never be picked.
        val other = PortInfo("ttyOTHER", "other", 0x1234, 0x1F)
        val dji = PortInfo("/dev/ttyNOPE78", "DJI", 0x2CA3, 0x1F)
        var listed = listOf(other, dji)
        val auto = s.createPortSelector { listed }

        // connectNext returns the name of the port it starts connecting to, or null when it starts
        // nothing.
        assertEquals(dji.name, auto.connectNext())
        assertTrue(s.isBusy)
        // While that connection is still running no second one is started.
        assertNull(auto.connectNext())
        s.awaitIdle()
        // The port did not open; it is not tried again while it stays listed.
        assertNull(auto.connectNext())
        // Dropping the port from the list clears its tried mark, so when it is listed again it is
        // tried once more.
        listed = listOf(other)
        assertNull(auto.connectNext())
        listed = listOf(other, dji)
        assertEquals(dji.name, auto.connectNext())
        s.awaitIdle()

        // applyKey with a model kod connects the demo drone; from then on a newly listed port is
        // not taken over it.
        s.applyKey(catalog.models.first().kod)
        s.awaitIdle()
        listed = listOf(PortInfo("/dev/ttyNOPE79", "DJI", 0xFFF0, 0x08))
        assertNull(auto.connectNext())
        assertTrue(s.isDemo)
    }

    @Test
    fun `the demo drone of every catalogue model connects and is read and written through its frames`() {
        for (model in catalog.models) {
            val s = newSession()
            s.applyKey(model.kod)
            s.awaitIdle()
            assertFalse(s.statusIsError, s.statusMessage)
            assertTrue(s.isDemo)
            assertEquals(model.kod, s.droneInfo?.kod)
            // The demo connection has its own licence state, unlike Absent for a real drone with
            // no stored licence.
            assertEquals(DeviceStatus.Demo, s.licenseState)
            assertEquals(Strings.get("демо-дрон"), s.chanel)

            s.takeSnapshot()
            s.awaitIdle()
            val params = model.tablica.params.filter(::readable)
            assertEquals(params.map { it.fullName }.toSet(), s.values.keys, model.kod)
            // The demo drone answers each param with its factoryValue.
            for (p in params) assertClose(p.factoryValue, s.values[p.fullName], p.fullName)

            // The state is checked without awaitIdle, so disconnect has to be finished when it
            // returns.
            s.disconnect()
            assertFalse(s.isConnected)
            assertNull(s.transport)
        }

        val s = newSession()
        val model = catalog.models.first()
        s.applyKey(model.kod)
        s.awaitIdle()
        s.takeSnapshot()
        s.awaitIdle()
        s.makeBackup()
        s.awaitIdle()
        // prepareWrite needs a snapshot and a backup of it; writeBlockReason is shown as the
        // failure message if it refuses.
        assertTrue(s.prepareWrite(), s.writeBlockReason ?: "")
        // Types 8 and 9 are skipped, and a non-empty range is required so a value one step away
        // can be chosen.
        val p = model.tablica.params.first { readable(it) && it.type !in 8..9 && it.minValue < it.maxValue }
        val before = s.values.getValue(p.fullName)
        // Steps one up, or one down at the top: with before 500 and maxValue 500 it asks for 499.
        val wanted = if (before + 1 <= p.maxValue) before + 1 else before - 1
        s.writeParam(p.fullName, wanted)
        s.awaitIdle()
        assertFalse(s.statusIsError, s.statusMessage)
        assertEquals(wanted, s.values[p.fullName])
        assertEquals(listOf(p.fullName), s.lastWrite?.written)
        // The journal line is tab-indented and formats both numbers with formatNumber, so the
        // expected text must be built the same way.
        assertTrue("\tок ${p.fullName}: ${formatNumber(before)} → ${formatNumber(wanted)}" in s.journal.getLines())
    }
}
