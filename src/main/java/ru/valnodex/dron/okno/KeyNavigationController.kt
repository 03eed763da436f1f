/*
 * Holds the window's navigation state (selected section, About flag, wizard flag, close request)
 * in Compose mutable state, so reads in composables recompose when it changes, and maps key
 * presses onto that state. onKeyEvent is the entry point: Escape peels off one layer, F1 opens
 * About, and Ctrl plus a digit jumps to a section. A section change goes through select, which
 * also fires onSelect. Closing the wizard also records completion in masterFlags.
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class KeyNavigationController(
    menuSection: MenuSection = MenuSection.PODKLYUCHENIE,
    private val onSelect: (MenuSection) -> Unit = {},
    private val masterFlags: MasterFlagStore = MasterFlagStore(null)
) {

    // The setter is private, so outside code changes the section only through select, which also
    // notifies onSelect.
    var selected: MenuSection
        get() = selectedState.value
        private set(value) { selectedState.value = value }
    private val selectedState = mutableStateOf(menuSection)

    var open: Boolean
        get() = openState.value
        set(value) { openState.value = value }
    private val openState = mutableStateOf(false)

    var active: Boolean
        get() = activeState.value
        private set(value) { activeState.value = value }
    // Starts from the stored wizard flag rather than a fixed value.
    private val activeState = mutableStateOf(masterFlags.isMasterPending())

    var closeRequested: Boolean
        get() = closeRequestedState.value
        set(value) { closeRequestedState.value = value }
    private val closeRequestedState = mutableStateOf(false)

    // Hides About before activating the wizard, so the next Escape closes the wizard.
    fun otkrytMaster() {
        open = false
        active = true
    }

    // Besides hiding the wizard, this records completion in masterFlags; the Ctrl-digit path also
    // calls it.
    fun zakrytMaster() {
        active = false
        masterFlags.markMasterDone()
    }

    fun select(section: MenuSection) {
        selected = section
        onSelect(section)
    }

    fun onKeyEvent(event: KeyEvent, session: Session): Boolean {
        // Only KeyDown is handled; KeyUp and other types return false so the event keeps
        // propagating.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Escape) {
            // Each Escape closes one layer, in order: the wizard, the licence panel, About, then
            // the busy dialog.
            when {
                active -> zakrytMaster()
                session.licenseRequired -> session.licenseRequired = false
                open -> open = false
                closeRequested -> closeRequested = false
                else -> return false
            }
            return true
        }
        if (event.key == Key.F1) {
            open = true
            return true
        }
        // Ctrl + digit selects the section with that position
        if (event.isCtrlPressed) {
            // indexOf gives -1 for any key not in DIGIT_KEYS, which fails the range check; e.g.
            // Ctrl+3 gives index 2 and selects entries[2].
            val index = DIGIT_KEYS.indexOf(event.key)
            if (index in MenuSection.entries.indices) {
                // Dismisses the licence panel, About and the wizard before switching, so the
                // chosen section is shown on its own.
                session.licenseRequired = false
                open = false
                if (active) zakrytMaster()
                select(MenuSection.entries[index])
                return true
            }
        }
        return false
    }

    private companion object {
        /**
         * A key's position in this list is the entry index it selects: Key.One maps to entries[0].
         */
        private val DIGIT_KEYS = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven)
    }
}
