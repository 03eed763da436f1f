package ru.valnodex.dron.okno

/**
 * Equality uses all three fields, so the same id with another kodOshibki compares unequal.
 */
data class UstrojstvoUsb(val id: String, val kodOshibki: Int, val imya: String)
