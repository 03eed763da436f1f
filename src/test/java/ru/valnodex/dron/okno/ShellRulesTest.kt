/*
 * Tests the window shell's persistent rules, with a fresh AppSettings over one temp folder
 * standing for each restart. KeyNavigationController takes its starting section from loadSection
 * and saves each choice through saveSection. Theme and language go through the same settings, and
 * WindowStateCollector writes placement, size and position. onKeyEvent handles hotkeys against a
 * session, and the Esc test depends on a fixed closing order. That order runs across the
 * controller's wizard, About and close-request flags and the session's licenseRequired flag.
 * AppColors and LanguageManager are global, so the language test puts the previous language back.
 */
package ru.valnodex.dron.okno

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The shell's rules as main wires them: remembered section, theme, language, wizard, window and hotkeys. */
class ShellRulesTest {
    private val dir = createTempDirectory("okno").toFile()
    private val store = SettingsStore(dir)

    /** A fresh settings object over the same folder, as at the next start. */
    private fun restart() = AppSettings(SettingsStore(dir))

    /**
     * Built over the same folder; only its licenseRequired flag is used, by the Esc test.
     */
    private val session = newSession(store)

    /**
     * Wired as in main: the section is read from settings when the controller is built, and each
     * select is written back through the callback.
     */
    private fun controller(settings: AppSettings) =
        KeyNavigationController(loadSection(settings), { saveSection(settings, it) }, MasterFlagStore(settings))

    /**
     * Building a KeyEvent directly needs the opt-in to the internal Compose UI API.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) =
        KeyEvent(key, type, isCtrlPressed = ctrl)

    @Test
    fun `section and wizard flag come back at the next start`() {
        val first = controller(restart())
        // With no saved section the controller starts on PODKLYUCHENIE.
        assertEquals(MenuSection.PODKLYUCHENIE, first.selected)
        assertTrue(first.active, "the wizard shows at the first start")
        first.select(MenuSection.BEKAPY)
        first.zakrytMaster()

        val second = controller(restart())
        assertEquals(MenuSection.BEKAPY, second.selected)
        assertFalse(second.active)
        // Reopening the wizard leaves About's open flag untouched.
        second.otkrytMaster()
        assertTrue(second.active)
        assertFalse(second.open)
    }

    @Test
    fun `theme and language survive a restart`() {
        // Light is forced first so the toggle's result is known; toggleTheme flips the global
        // AppColors and stores the new theme name.
        AppColors.setDark(false)
        toggleTheme(restart())
        assertTrue(AppColors.isDark)
        assertEquals("temnaya", restart().getValue("tema"))
        toggleTheme(restart())
        assertEquals("svetlaya", restart().getValue("tema"))

        val before = LanguageManager.language
        LanguageManager.saveLanguage(Language.EN, restart())
        // Switched back without saving, so loadLanguage has to bring EN back from disk.
        LanguageManager.saveLanguage(Language.RU, null)
        LanguageManager.loadLanguage(restart())
        assertEquals(Language.EN, LanguageManager.language)
        assertEquals("About", Strings.get("О программе"))
        LanguageManager.saveLanguage(before, null)
    }

    @Test
    fun `window state is saved as the loader reads it`() = runBlocking {
        val collector = WindowStateCollector(restart())
        collector.emit(Triple(WindowPlacement.Floating, DpSize(1111.dp, 777.dp), WindowPosition(40.dp, 60.dp)))
        // A maximized emit stores the flag but keeps the floating size and position from the first
        // emit, so those values are what the loader gets.
        collector.emit(Triple(WindowPlacement.Maximized, DpSize(1920.dp, 1080.dp), WindowPosition(0.dp, 0.dp)))
        val saved = restart()
        assertEquals("da", saved.getValue("okno.razvernuto"))
        assertEquals(listOf(1111, 777, 40, 60), listOf("okno.shirina", "okno.vysota", "okno.x", "okno.y").map { saved.getInt(it) })
    }

    @Test
    fun `Esc closes one layer at a time, F1 opens About, Ctrl+digit opens a section`() {
        val settings = restart()
        val keys = controller(settings)
        // Every layer is opened first, so each Esc closes exactly one, in the order of the comment
        // below.
        session.licenseRequired = true
        keys.open = true
        keys.closeRequested = true
        // wizard, licence panel, About, busy dialog — then nothing is left to close
        assertTrue(keys.onKeyEvent(key(Key.Escape), session)); assertFalse(keys.active); assertTrue(session.licenseRequired)
        assertTrue(keys.onKeyEvent(key(Key.Escape), session)); assertFalse(session.licenseRequired); assertTrue(keys.open)
        assertTrue(keys.onKeyEvent(key(Key.Escape), session)); assertFalse(keys.open); assertTrue(keys.closeRequested)
        assertTrue(keys.onKeyEvent(key(Key.Escape), session)); assertFalse(keys.closeRequested)
        // With nothing left open Esc is not consumed and returns false.
        assertFalse(keys.onKeyEvent(key(Key.Escape), session))

        // Only KeyDown acts; the KeyUp of F1 is ignored.
        assertFalse(keys.onKeyEvent(key(Key.F1, type = KeyEventType.KeyUp), session))
        assertTrue(keys.onKeyEvent(key(Key.F1), session)); assertTrue(keys.open)
        // a plain digit is typing, not a hotkey; Ctrl+3 closes About and opens the third section
        assertFalse(keys.onKeyEvent(key(Key.Three), session))
        assertTrue(keys.onKeyEvent(key(Key.Three, ctrl = true), session))
        assertEquals(MenuSection.PROFILI, keys.selected); assertFalse(keys.open)
        assertEquals(MenuSection.PROFILI.name, restart().getValue("razdel"))
        // Ctrl+8 matches no section, so it is not consumed and the selection stays.
        assertFalse(keys.onKeyEvent(key(Key.Eight, ctrl = true), session))
        assertTrue(keys.onKeyEvent(key(Key.One, ctrl = true), session))
        assertEquals(MenuSection.PODKLYUCHENIE, keys.selected)
    }
}
