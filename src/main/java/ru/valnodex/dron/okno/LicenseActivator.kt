/*
 * A single-method fun interface, so a three-string lambda can implement it.
 */
package ru.valnodex.dron.okno

fun interface LicenseActivator {
    fun aktivirovat(klyuch: String, serijnikHash: String, model: String): String
}
