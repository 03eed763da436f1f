/*
 * A master step is pending until "master" is set to "da". Without settings, nothing is pending and
 * marking does nothing.
 */
package ru.valnodex.dron.okno

class MasterFlagStore(private val settings: AppSettings?) {
    fun isMasterPending(): Boolean = settings != null && settings.getValue("master") != "da"

    fun markMasterDone() {
        if (settings != null) {
            settings.setValue("master", "da")
        }
    }

    companion object
}
