/*
 * Drives the Parameters and Profiles screens through Session, as the app does. Covers parameter
 * writes and the backup rule guarding them, the licence prompt, checks on typed values, and
 * applying profiles. It also covers the divergence panel, rolling back, and own profiles made from
 * the drone. Most steps go through await, which runs one Session job, waits until the session is
 * idle, and fails on an error status. Steps must therefore come in the order the screens need:
 * model key, snapshot, backup, then writes.
 */
package ru.valnodex.dron.okno

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.ValueCodec
import ru.valnodex.dron.VerificationStatus
import ru.valnodex.dron.formatNumber
import ru.valnodex.dron.isClose
import ru.valnodex.dron.parseProfile

/** Jobs of the Parameters and Profiles screens and the divergence panel, through Session as main builds it. */
class ParametersProfilesTest {
    private val catalog = CatalogData.loadDefault()

    /**
     * Shadows the top-level newSession so that every session here uses the same loaded catalogue.
     */
    private fun newSession(): Session = newSession(catalog = catalog)

    /**
     * Each step must succeed. The status message is used as the failure text, so a refused step
     * names its reason.
     */
    private fun Session.await(job: Session.() -> Unit): Session {
        job()
        awaitIdle()
        assertFalse(statusIsError, statusMessage)
        return this
    }

    /** Demo drone of the first model with a snapshot and a backup: ready to write. */
    private fun readyDemo(): Session = newSession()
        .await { applyKey(catalog.models.first().kod) }
        .await { takeSnapshot() }
        .await { makeBackup() }

    // Writable parameters with room to change, none that raises the ATTI warning.
    private fun Session.writable(): List<ParamInfo> = snapshotParams!!.params.filter {
        // Keeps only types the codec can encode, parameters whose limits leave room to move, and
        // names without "atti" in any case.
        ValueCodec.byteSize(it.type) != null && it.maxValue > it.minValue && !it.fullName.contains("atti", true)
    }

    private fun Session.otherValue(p: ParamInfo): Double =
        if (isClose(p.maxValue, values.getValue(p.fullName))) p.minValue else p.maxValue

    @Test
    fun `a parameter write waits for a backup, then writes, re-reads, logs its history and keeps the old value in a backup`() {
        val s = newSession().await { applyKey(catalog.models.first().kod) }.await { takeSnapshot() }
        val p = s.writable().first()
        val before = s.values.getValue(p.fullName)
        // Without a backup taken from this snapshot, writing is blocked with its own reason.
        assertEquals(Strings.get("нет бэкапа с этого снимка: сделай бэкап"), s.writeBlockReason)
        assertFalse(s.prepareWrite())

        s.await { makeBackup() }
        assertTrue(s.prepareWrite())
        val v = s.otherValue(p)
        // The write is followed by a fresh read, so the value checked below comes from the drone.
        s.await { writeParam(p.fullName, v) }.await { readParam(p.fullName) }

        assertTrue(isClose(s.values.getValue(p.fullName), v))
        assertEquals(listOf(p.fullName), s.lastWrite?.written)
        val entry = parseEntries(s.journal.getLines(), p.fullName).first()
        assertTrue(entry.uspeh)
        // The journal entry records the value before and after as formatted numbers.
        assertEquals(formatNumber(before) to formatNumber(v), entry.bylo to entry.stalo)
        val backup = s.repository.loadBackup(s.storageKey!!, s.backups.last())
        // The newest backup still holds the value from before the write.
        assertEquals(before, backup?.values?.get(p.fullName))
    }

    @Test
    fun `a real drone without a licence opens the licence overlay instead of writing`() {
        val model = catalog.models.first()
        // A drone added through a port, without applyKey, counts as a real drone that needs a
        // licence.
        val s = newSession().await { addPort("ttyTEST9") { DemoDrone(DroneResponder(model, "SN77")) } }
            .await { takeSnapshot() }.await { makeBackup() }
        // Nothing blocks writing, and the licence prompt appears only once a write is attempted.
        assertNull(s.writeBlockReason)
        assertFalse(s.licenseRequired)
        assertFalse(s.prepareWrite())
        assertTrue(s.licenseRequired)
    }

    @Test
    fun `each wrong new value gives its own message`() {
        val int = ParamInfo(0, 1, 6, 4, 10.0, -10.0, 100.0, "a|int")
        val float = int.copy(type = 8, fullName = "a|float")
        // Commas count as decimal points, so "2,5" is read as 2.5.
        fun problem(p: ParamInfo, text: String) = problemOf(p, text, text.replace(',', '.').toDoubleOrNull())
        // Empty text gives no problem.
        assertNull(problem(int, ""))
        assertNull(problem(int, "20"))
        assertNull(problem(float, "2,5"))
        assertEquals(Strings.get("не число"), problem(int, "abc"))
        // Both copies have limits from -10 to 100, so 101 and -10.5 fall outside.
        assertEquals(Strings.get("вне пределов дрона"), problem(int, "101"))
        assertEquals(Strings.get("вне пределов дрона"), problem(float, "-10.5"))
        assertEquals(Strings.get("дробное для целого параметра"), problem(int, "2,5"))
        // The same value is refused only because of the type, which isn't one that can be written.
        assertEquals(Strings.get("этот тип не пишется"), problem(int.copy(type = 10), "5"))
    }

    @Test
    fun `a profile is compared, applied with its report and source, its divergences rewritten, accepted and rolled back`() {
        val s = readyDemo()
        val (p1, p2) = s.writable()
        // Kept so the rollback at the end can be checked against the values from before the
        // profile.
        val before = s.values
        val profile = parseProfile(
            "proba.yml",
            "imya: Проба\nopisanie: тест\nproverka: ne_proveren\nnastrojki:\n" +
                "  \"${p1.fullName}\": ${formatNumber(s.otherValue(p1))}\n  \"${p2.fullName}\": minimum\n",
        )
        assertEquals(VerificationStatus.NE_PROVEREN, profile.check)
        val override = s.otherValue(p2)
        // The override replaces the profile's value for p2, so the steps end at otherValue(p1) and
        // the override.
        val steps = s.previewChanges(profile, mapOf(p2.fullName to override))
        assertEquals(listOf(s.otherValue(p1), override), steps.map { it.after })

        val source = Session.profileSource(profile.name)
        s.await { writeProfile(steps, source, true) }
        // Only steps that change a value are written, and lastWrite must list exactly those.
        val written = steps.filter { it.changed }.map { it.param.fullName }
        assertEquals(written, s.lastWrite?.written)
        assertTrue(steps.all { isClose(s.values.getValue(it.param.fullName), it.after) })
        assertEquals(source, s.appliedValues.getValue(p1.fullName).source)
        // Values from an unverified profile are marked as such, together with their source.
        assertTrue(s.appliedValues.getValue(p1.fullName).unverified)

        // DJI Fly resets them: the panel lists them, and as they came from an unverified profile it asks twice.
        s.await { startImitation() }
        // The divergences after the imitation are exactly the parameters written.
        assertEquals(written.toSet(), s.divergences.map { it.name }.toSet())
        assertTrue(s.hasUnverifiedProfileValues())
        // Rewriting puts the values back on the drone, so no divergence remains.
        s.await { rewrite() }
        assertTrue(s.divergences.isEmpty())
        // After a second imitation, accepting the drone's values also clears the list.
        s.await { startImitation() }.await { accept() }
        assertTrue(s.divergences.isEmpty())

        // «Вернуть как было»: the newest backup brings the earlier values back.
        s.await { restoreBackup(backups.last()) }
        assertTrue(written.all { isClose(s.values.getValue(it), before.getValue(it)) })
    }

    @Test
    fun `an own profile from the drone is created, renamed, exported, imported from a file and deleted`() {
        val s = readyDemo()
        val repo = s.profileRepository
        val picked = ProfileMapper.buildItems(s).take(2)
        // Saves the current drone values of the first two items as a new own profile.
        val own = repo.createProfile("Мой", "", picked.map { it.key to it.currentValue })
        val renamed = repo.updateProfile(own.fileName, "Мой 2", "для теста")
        // Renaming replaces the profile rather than adding one: only "Мой 2" is left among user
        // profiles.
        assertEquals(listOf("Мой 2"), s.profiles().filter { repo.isUserProfile(it) }.map { it.name })

        val text = assertNotNull(repo.exportProfile(renamed.fileName))
        // The import reads the exported text through the desktop stub and stores it under a new
        // file name with the same settings.
        val imported = assertNotNull(izFajla(desktopGiving(text), s))
        assertEquals(renamed.settings, imported.settings)
        assertTrue(imported.fileName != renamed.fileName && s.profiles().any { it.fileName == imported.fileName })
        // Text that isn't a profile gives null and an error status.
        assertNull(izFajla(desktopGiving("ne profil"), s))
        assertTrue(s.statusIsError)

        repo.deleteProfile(renamed.fileName)
        repo.deleteProfile(imported.fileName)
        // Deleting both copies leaves no user profile.
        assertTrue(s.profiles().none { repo.isUserProfile(it) })
    }

    /**
     * Hands back the given text for every open dialog. Saving reports false, and the other actions
     * do nothing.
     */
    private fun desktopGiving(text: String) = object : DesktopActions {
        override fun otkrytTekst(title: String, maxSize: Long): String = text
        override fun saveTextFile(title: String, defaultName: String, content: String) = false
        override fun openUrl(url: String) {}
        override fun openFile(file: File) {}
        override fun copyToClipboard(text: String) {}
    }
}
