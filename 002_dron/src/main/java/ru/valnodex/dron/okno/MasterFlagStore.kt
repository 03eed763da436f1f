package ru.valnodex.dron.okno

internal class MasterFlagStore(private val settings: SettingsStore?) {
    /**
     * Without settings nothing is pending. Any stored value other than "da" counts as pending.
     */
    fun isMasterPending(): Boolean = settings != null && settings.getValue("master") != "da"

    fun markMasterDone() {
        if (settings != null) {
            settings.setValue("master", "da")
        }
    }

    companion object
}
