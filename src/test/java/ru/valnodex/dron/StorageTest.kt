/*
 * Tests DataRepository on an in-memory store. Snapshots, backups and applied values are written
 * per drone serial as TSV and read back. TsvCodec then compares the applied values with the
 * drone's current ones.
 */
package ru.valnodex.dron

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class StorageTest {
    private val storage = MemoryStorage()
    private val repository = DataRepository(storage)
    /**
     * Source text stored with each snapshot and backup and compared on reload.
     */
    private val source = "mini-2 0:deadbeef:2"

    @Test
    fun `snapshots are stored per drone, the latest is read back and the first one is kept`() {
        // 0.1 + 0.2 is 0.30000000000000004, so equality after reload needs the exact double to be
        // written.
        val first = Snapshot(source, mapOf("alt_a" to 30.0, "control_gain" to 0.1 + 0.2))
        val second = Snapshot(source, mapOf("alt_a" to 120.0, "control_gain" to 1.5))
        repository.saveSnapshot("SN1", "2024-05-01T10-00-00", first)
        repository.saveSnapshot("SN1", "2024-05-02T09-00-00", second)

        assertEquals(second, repository.loadLatestSnapshot("SN1"))
        // The first snapshot stays under pervye-snimki even after a second one is saved.
        assertEquals(first, parseSnapshot(storage.readFile("pervye-snimki/SN1.tsv")!!))
        assertNull(repository.loadLatestSnapshot("SN2"))
    }

    @Test
    fun `backups are listed per drone and read back in order`() {
        // A linked map with a tiny value, to check that both exponent notation and key order
        // survive.
        val backup = Backup(source, linkedMapOf("b" to -2.5, "a" to 1e-7, "c" to 3.0))
        repository.saveBackup("SN1", "1", backup)
        repository.saveBackup("SN1", "2-iz-fajla", Backup("air-2", mapOf("a" to 1.0)))
        repository.saveBackup("SN9", "1", backup)

        assertEquals(listOf("SN1", "SN9"), repository.listBackupDirs())
        assertEquals(listOf("1", "2-iz-fajla"), repository.listBackupNames("SN1"))
        val loaded = repository.loadBackup("SN1", "1")!!
        assertEquals(backup, loaded)
        assertEquals(listOf("b", "a", "c"), loaded.values.keys.toList())
        assertNull(repository.loadBackup("SN1", "3"))
    }

    @Test
    fun `files that are not backups are refused`() {
        val snapshotText = serializeSnapshot(Snapshot(source, mapOf("a" to 1.0)))
        val backupText = serializeBackup(Backup(source, mapOf("a" to 1.0)))
        assertIs<Backup>(parseBackup(backupText))
        // Refused: a snapshot, empty text, a bare header with one row, a value that is not a
        // number, and a row with no value column.
        for (text in listOf(snapshotText, "", "imya\tznachenie\na\t1\n", backupText + "b\tmnogo\n", backupText + "c\n")) {
            assertNull(parseBackup(text), text)
        }
        // The two formats are told apart in both directions.
        assertNull(parseSnapshot(backupText))
    }

    @Test
    fun `applied values are kept and compared with what the drone holds now`() {
        val applied = mapOf(
            "alt_a" to Measurement(120.0, "profil vysota", true, "2024-05-01 10:00"),
            "control_gain" to Measurement(1.5, "ruchnaya\tzapis", false, "2024-05-01 10:01"),
        )
        repository.saveAssignments("SN1", applied)
        val loaded = repository.loadAssignments("SN1")
        assertEquals(applied["alt_a"], loaded["alt_a"])
        // The tab in the source becomes a space, so it cannot split the TSV row.
        assertEquals("ruchnaya zapis", loaded["control_gain"]!!.source)
        assertEquals(emptyMap(), repository.loadAssignments("SN2"))

        // Only parameters whose current value differs from the applied one come back: alt_a went
        // from 120 to 30, while control_gain is unchanged.
        val changes = TsvCodec.matchValues(loaded, mapOf("alt_a" to 30.0, "control_gain" to 1.5))
        assertEquals(listOf(ParamChange("alt_a", applied.getValue("alt_a"), 30.0)), changes)
    }
}
