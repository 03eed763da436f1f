/*
 * Checks the file stores over one temp folder: FavoritesStore toggles, ProfileStore create,
 * rename, export, import and delete, and ActionLog entries read back by parseEntries. It also
 * checks the diff and sameVersion comparison of two Backup objects. Each persistence check reads
 * through a new store over the same folder, which stands for a restart. The folder is deleted
 * after every test.
 */
package ru.valnodex.dron.okno

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ru.valnodex.dron.Backup
import ru.valnodex.dron.Threshold
import ru.valnodex.dron.VerificationStatus

class StoresTest {
    private val dir: File = Files.createTempDirectory("skytune-hranilishche").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `favourites persist across restarts`() {
        val favorites = FavoritesStore(SettingsStore(dir))
        favorites.toggleFavorite("g_config.flying_limit.max_height_0|max_height")
        favorites.toggleFavorite("atti_mode")
        // A second toggle removes the name again, so only the height key is left.
        favorites.toggleFavorite("atti_mode")
        assertEquals(setOf("g_config.flying_limit.max_height_0|max_height"), FavoritesStore(SettingsStore(dir)).favorites)
    }

    @Test
    fun `own profiles persist, rename, export, import and delete`() {
        val store = ProfileStore(SettingsStore(dir))
        val created = store.createProfile("Мой дрон", "для гор", listOf("max_height" to 300.0, "rth_height" to 60.0))
        // The file name is svoj- plus the name in Latin letters, lower-cased with a hyphen for the
        // space, and .yml.
        assertEquals("svoj-moj-dron.yml", created.fileName)
        // A second profile with the same name gets its own file.
        assertEquals("svoj-moj-dron-2.yml", store.createProfile("Мой дрон", "", listOf("max_height" to 200.0)).fileName)

        val reloaded = ProfileStore(SettingsStore(dir)).loadProfiles().first { it.fileName == created.fileName }
        assertEquals("Мой дрон", reloaded.name)
        // Numeric settings come back as Threshold.Numeric, in the order they were given.
        assertEquals(listOf("max_height" to Threshold.Numeric(300.0), "rth_height" to Threshold.Numeric(60.0)), reloaded.settings)
        assertEquals(VerificationStatus.NE_PROVEREN, reloaded.check)
        assertTrue(store.isUserProfile(reloaded))

        store.updateProfile(created.fileName, "Горы", "выше")
        assertEquals("Горы", ProfileStore(SettingsStore(dir)).loadProfiles().first { it.fileName == created.fileName }.name)

        // Export gives the file text; import takes the text back as a new own profile, never verified.
        val text = store.exportProfile(created.fileName)!!
        // The text claims proveren, yet the import is NE_PROVEREN; its file name comes from the
        // name Горы set by the rename above.
        val imported = store.importProfile(text.replace("proverka: ne_proveren", "proverka: proveren"))
        assertEquals("svoj-gory.yml", imported.fileName)
        assertEquals(VerificationStatus.NE_PROVEREN, imported.check)
        // Text that is not a profile raises IllegalStateException, while a blank name raises
        // IllegalArgumentException.
        assertFailsWith<IllegalStateException> { store.importProfile("это не профиль") }
        assertFailsWith<IllegalArgumentException> { store.createProfile(" ", "", listOf("a" to 1.0)) }

        store.deleteProfile(created.fileName)
        assertFalse(ProfileStore(SettingsStore(dir)).loadProfiles().any { it.fileName == created.fileName })
    }

    @Test
    fun `a logged write shows in the history of that parameter`() {
        var minute = 0
        // The injected clock moves one minute per call, so the two entries get distinct times in
        // the order written.
        val log = ActionLog(SettingsStore(dir)) { "2025-01-01 10:0${minute++}:00" }
        val height = "g_config.flying_limit.max_height_0|max_height"
        // A detail line starts with ок for a match or МИМО for a miss, then the full name and
        // either old → new or what was asked and what resulted.
        log.append("Запись", "DJI Mini 2 SN1", "COM3", listOf("ок $height: 120 → 300"))
        log.append("профиль «Sport+»", "DJI Mini 2 SN1", "COM3",
            listOf("ок g_config.mode_sport_cfg.horiz_vel_0|sport_speed: 13 → 16", "МИМО $height: просили 500, стало 300"))

        // Read back from disk, as after a restart.
        val lines = ActionLog(SettingsStore(dir)).getLines()
        val history = parseEntries(lines, height)
        assertEquals(2, history.size)
        // Newest first.
        val miss = history[0]
        assertEquals("2025-01-01 10:01:00", miss.vremya)
        assertEquals("DJI Mini 2 SN1", miss.dron)
        assertEquals("профиль «Sport+»", miss.dejstvie)
        // For a miss, bylo holds the translated просили text with the asked value, and stalo the
        // resulting one.
        assertEquals(Strings.format("просили %s", "500"), miss.bylo)
        assertEquals("300", miss.stalo)
        assertFalse(miss.uspeh)
        assertEquals(ZapisIstorii("2025-01-01 10:00:00", "DJI Mini 2 SN1", "Запись", "120", "300", true), history[1])
        // The short name alone finds the same entries; another parameter does not see them.
        assertEquals(history, parseEntries(lines, "max_height"))
        // Only the second entry mentions sport_speed.
        assertEquals(1, parseEntries(lines, "sport_speed").size)
    }

    @Test
    fun `two backups compare value by value`() {
        // Both backups share one version string, so sameVersion holds despite different values.
        val a = Backup("3a51c0de.7b2e9104", linkedMapOf("max_height" to 120.0, "rth_height" to 30.0, "arm_leds" to 1.0))
        val b = Backup("3a51c0de.7b2e9104", linkedMapOf("max_height" to 500.0, "rth_height" to 30.0000000001, "smart_rth" to 0.0))
        // rth_height differs only in a tiny fraction and is treated as equal. A key only in a gets
        // a null new value, and one only in b a null old value. a's keys come first in a's order,
        // then b's extra keys.
        assertEquals(
            listOf(Difference("max_height", 120.0, 500.0), Difference("arm_leds", 1.0, null), Difference("smart_rth", null, 0.0)),
            diff(a, b),
        )
        assertTrue(sameVersion(a, b))
        // A different version string alone makes sameVersion false.
        assertFalse(sameVersion(a, Backup("other", a.values)))
    }
}
