/*
 * Sealed set of license-check outcomes: Verna and ChuzhojDron carry the License, NeizvestnyKlyuch
 * carries the key id, and the other two carry nothing.
 */
package ru.valnodex.dron

sealed interface LicenseCheckResult {
    data class Verna(val license: License) : LicenseCheckResult
    data object PodpisNeVerna : LicenseCheckResult
    data class NeizvestnyKlyuch(val kid: String) : LicenseCheckResult
    data class ChuzhojDron(val licenziya: License) : LicenseCheckResult
    data object Bitaya : LicenseCheckResult
}
