/*
 * Runs the Backups screen's jobs through Session against a demo drone. It covers journal rows,
 * export and import of a backup file, restore with its re-read and log lines, the licence rule for
 * real drones, and the order of many versions. run waits until the session is idle but does not
 * check the status, so each test checks errors itself. Parameters are chosen from the first
 * model's table so that a change of one unit always stays within limits.
 */
package ru.valnodex.dron.okno

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.valnodex.dron.Backup
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.ValueCodec
import ru.valnodex.dron.parseBackup
import ru.valnodex.dron.serializeBackup

/** Бэкапы через Session, как их зовёт экран «Бэкапы»: файл туда и обратно, откат, порядок версий. */
class SessionBackupTest {
    private val catalog = CatalogData.loadDefault()
    private val model = catalog.models.first()

    private fun newSession(): Session = newSession(catalog = catalog)

    private fun Session.run(job: Session.() -> Unit) {
        job()
        awaitIdle()
    }

    // Демо-дрон со снимком и бэкапом: запись открыта.
    private fun demoWithBackup(s: Session = newSession()): Session = s.apply {
        run { applyKey(model.kod) }
        run { takeSnapshot() }
        run { makeBackup() }
        assertFalse(statusIsError, statusMessage)
    }

    // Два параметра, которые пишутся и имеют запас по пределам.
    private fun writable(): List<ParamInfo> =
        model.tablica.params.filter { ValueCodec.byteSize(it.type) != null && it.type !in 8..9 && it.minValue + 1 <= it.maxValue }.take(2)

    /**
     * Steps up when that stays within the maximum, otherwise down. With a maximum of 10, 5 becomes
     * 6 and 10 becomes 9.
     */
    private fun changed(p: ParamInfo, now: Double) = if (now + 1 <= p.maxValue) now + 1 else now - 1

    @Test
    fun `a snapshot and a backup each leave their row in the journal`() {
        val s = demoWithBackup()
        // Journal rows are split on tabs: the third field is the action and the fourth its detail.
        val rows = s.journal.getLines().map { it.split('\t') }
        assertEquals(listOf("Подключение", "Снимок", "Бэкап"), rows.map { it[2] })
        assertEquals("${s.values.size} параметров", rows[1][3])
        // The backup row names the version and the number of values.
        assertEquals("${s.backups.single()}: ${s.values.size} значений", rows[2][3])
    }

    @Test
    fun `a backup exported to a file comes back as a new version of the same drone, other files are refused`() {
        val s = demoWithBackup()
        val key = s.storageKey!!
        val original = s.backups.single()
        val text = assertNotNull(s.exportBackup(key, original))

        s.importBackup(text)
        assertFalse(s.statusIsError, s.statusMessage)
        assertEquals(2, s.backups.size)
        val imported = s.backups.last()
        // An imported backup becomes a new version whose name ends in "-iz-fajla".
        assertTrue(imported.endsWith("-iz-fajla"), imported)
        assertEquals(s.repository.loadBackup(key, original), s.repository.loadBackup(key, imported))
        // The content equals the original and the drone's snapshot.
        assertEquals(s.snapshot!!.values, s.repository.loadBackup(key, imported)!!.values)

        // Not a backup file, and a backup taken from another firmware: nothing is stored.
        s.importBackup("imya\tznachenie\nx\t1\n")
        assertTrue(s.statusIsError)
        // The same values, labelled with version "0.0", count as coming from other firmware.
        val foreign = serializeBackup(Backup("0.0", parseBackup(text)!!.values))
        s.importBackup(foreign)
        assertTrue(s.statusIsError)
        assertEquals(listOf(original, imported), s.backups)
        // After both refusals, the session and the repository list the same two versions.
        assertEquals(listOf(original, imported), s.repository.listBackupNames(key))
    }

    @Test
    fun `restore writes every changed value of the backup back, re-reads it and logs it`() {
        val s = demoWithBackup()
        val version = s.backups.single()
        val saved = s.repository.loadBackup(s.storageKey!!, version)!!.values
        val params = writable()
        for (p in params) {
            s.run { writeParam(p.fullName, changed(p, saved.getValue(p.fullName))) }
            assertFalse(s.statusIsError, s.statusMessage)
        }
        assertTrue(params.all { s.values[it.fullName] != saved[it.fullName] })
        // Each write registers its parameter among the applied values.
        assertTrue(params.all { it.fullName in s.appliedValues })

        s.run { restoreBackup(version) }
        assertFalse(s.statusIsError, s.statusMessage)
        // Restore writes only the values that differ from the backup, in the order given.
        assertEquals(params.map { it.fullName }, s.lastWrite!!.written)
        for (p in params) assertEquals(saved[p.fullName], s.values[p.fullName], p.fullName)
        // Rolled-back values are no longer the program's applied values.
        assertTrue(params.none { it.fullName in s.appliedValues })
        val log = s.journal.getLines()
        // Each restored value leaves a log line that starts with the tab, "ок" and the name, and
        // ends with the saved value.
        for (p in params) assertTrue(log.any { it.startsWith("\tок ${p.fullName}:") && it.endsWith("→ ${formatValue(saved.getValue(p.fullName))}") }, p.fullName)

        // A fresh read of the drone agrees with the backup.
        s.run { takeSnapshot() }
        for (p in params) assertEquals(saved[p.fullName], s.values[p.fullName], p.fullName)
    }

    @Test
    fun `restore on a drone without a licence asks for one and writes nothing`() {
        // Kept so the test can read values from the drone itself, bypassing the session.
        val drone = DroneResponder(model, "SN7001")
        val s = newSession()
        s.run { addPort("ttyTEST9") { DemoDrone(drone) } }
        s.run { takeSnapshot() }
        s.run { makeBackup() }
        val p = writable().first()
        val version = s.backups.single()
        val key = s.storageKey!!
        // The stored backup is replaced by one holding a changed value, so restoring it would need
        // a write.
        s.repository.saveBackup(key, version, Backup(s.firmwareVersion!!, mapOf(p.fullName to changed(p, drone.valueOf(p.fullName)!!))))
        val before = drone.valueOf(p.fullName)

        s.run { restoreBackup(version) }
        assertTrue(s.licenseRequired)
        assertTrue(s.statusIsError)
        // The drone still has its old value: nothing was written.
        assertEquals(before, drone.valueOf(p.fullName))
    }

    @Test
    fun `versions keep their order past ten, the newest last`() {
        val s = demoWithBackup()
        val key = s.storageKey!!
        val p = writable().first()
        val base = s.repository.loadBackup(key, s.backups.single())!!
        for (i in 1..11) {
            // Eleven imported versions, where the i-th sets the chosen parameter to i.
            s.importBackup(serializeBackup(Backup(base.version, base.values + (p.fullName to i.toDouble()))))
            assertFalse(s.statusIsError, s.statusMessage)
        }
        s.run { makeBackup() }

        // One first backup, eleven imports and one new backup give 13 versions.
        assertEquals(13, s.backups.size)
        assertEquals(s.backups, s.repository.listBackupNames(key))
        val marks = s.backups.drop(1).dropLast(1).map { s.repository.loadBackup(key, it)!!.values.getValue(p.fullName) }
        // The middle versions, read in list order, must hold 1 to 11 in sequence, so versions ten
        // and eleven keep their place after the earlier ones.
        assertEquals((1..11).map { it.toDouble() }, marks)
        // The newest is the one made last: the drone's own values again.
        assertEquals(s.values, s.repository.loadBackup(key, s.backups.last())!!.values)
    }

    /**
     * Gives log values the same number format that the journal uses.
     */
    private fun formatValue(v: Double) = ru.valnodex.dron.formatNumber(v)
}
