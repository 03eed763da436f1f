package ru.valnodex.dron.okno

import ru.valnodex.dron.License

sealed interface DeviceStatus {
    data object Damaged : DeviceStatus
    data object Absent : DeviceStatus
    data object NoSerialPort : DeviceStatus
    data object NoDrone : DeviceStatus
    data object Demo : DeviceStatus
    data class Licensed(val license: License) : DeviceStatus

    /**
     * Only Demo and Licensed are usable; every other status gives false.
     */
    val isUsable: Boolean get() = this is Demo || this is Licensed
}
