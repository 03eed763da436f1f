/*
 * Checks that AppSettings over a SettingsStore folder keeps values and the MasterFlagStore wizard
 * flag for a new object on the same folder. It also checks that LanguageManager switches both the
 * UI Strings tables and the core Messages translator, and restores the stored choice at start.
 * LanguageManager is global, so cleanup sets Russian back without saving, or later tests would see
 * English texts.
 */
package ru.valnodex.dron.okno

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.valnodex.dron.Messages

class SettingsAndLanguageTest {
    private val dir: File = Files.createTempDirectory("skytune-nastrojki").toFile()

    @AfterTest
    fun cleanUp() {
        LanguageManager.saveLanguage(Language.RU, null)
        dir.deleteRecursively()
    }

    @Test
    fun `settings written through one store are read back by a new one on the same folder`() {
        val settings = AppSettings(SettingsStore(dir))
        val wizard = MasterFlagStore(settings)
        // A new folder has no done flag, so the wizard is pending.
        assertTrue(wizard.isMasterPending())
        settings.setValue("tema", "temnaya")
        settings.setInt("okno.shirina", 1280)
        settings.setValue("razdel", "profili=1")
        wizard.markMasterDone()

        val reloaded = AppSettings(SettingsStore(dir))
        assertEquals("temnaya", reloaded.getValue("tema"))
        assertEquals(1280, reloaded.getInt("okno.shirina"))
        // Only the first '=' splits key from value.
        assertEquals("profili=1", reloaded.getValue("razdel"))
        assertFalse(MasterFlagStore(reloaded).isMasterPending())
        assertNull(reloaded.getValue("net-takogo"))
        // Without settings the wizard is never pending.
        assertFalse(MasterFlagStore(null).isMasterPending())
    }

    @Test
    fun `switching language translates UI texts and core messages and is restored at start`() {
        val settings = AppSettings(SettingsStore(dir))
        LanguageManager.saveLanguage(Language.EN, settings)
        assertEquals("Download", Strings["Скачать"])
        // Arguments are put in after the format text is translated.
        assertEquals("Downloaded 1 of 2", Strings["Скачано %s из %s", 1, 2])
        // The core reaches the same tables through its translator hook.
        assertEquals("no parameter x", Messages.format("нет параметра %s", "x"))
        // A text with no table entry stays as it is.
        assertEquals("нет такой строки", Strings["нет такой строки"])

        // With null settings the language changes but is not stored, which is why the load below
        // still finds EN.
        LanguageManager.saveLanguage(Language.RU, null)
        assertEquals("Скачать", Strings["Скачать"])
        assertEquals("нет параметра x", Messages.format("нет параметра %s", "x"))

        // The choice stored before (EN) comes back when the settings are loaded at start.
        LanguageManager.loadLanguage(AppSettings(SettingsStore(dir)))
        assertEquals(Language.EN, LanguageManager.language)
        // fromCode trims and ignores case; a code with no language gives null.
        assertEquals(Language.EN, Language.fromCode(" EN "))
        assertNull(Language.fromCode("de"))
    }
}
