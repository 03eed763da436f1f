package ru.valnodex.dron.okno

/**
 * Equality uses all three fields, so the same deviceId with another errorCode compares unequal.
 */
data class UsbDevice(val deviceId: String, val errorCode: Int, val name: String)
