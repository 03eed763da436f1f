package ru.valnodex.dron.okno

import ru.valnodex.dron.License

sealed interface DeviceStatus {
    data object Povrezhdena : DeviceStatus
    data object Otsutstvuet : DeviceStatus
    data object NetSerijnika : DeviceStatus
    data object NetDrona : DeviceStatus
    data object Demo : DeviceStatus
    data class Est(val licenziya: License) : DeviceStatus

    /**
     * Only Demo and Est are usable; every other status gives false.
     */
    val isUsable: Boolean get() = this is Demo || this is Est
}
