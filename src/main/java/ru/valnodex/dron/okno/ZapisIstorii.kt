/*
 * Immutable record of six values, with equals, hashCode and copy generated from its fields.
 */
package ru.valnodex.dron.okno

data class ZapisIstorii(
    val vremya: String,
    val dron: String,
    val dejstvie: String,
    val bylo: String,
    val stalo: String,
    val uspeh: Boolean
)
