/*
 * Sealed set of manifest-check outcomes: Verno carries the Update, NeizvestnyKlyuch carries the
 * key id, and the other two objects carry nothing.
 */
package ru.valnodex.dron

sealed interface ManifestCheckResult {
    data class Verno(val obnovlenie: Update) : ManifestCheckResult
    data object PodpisNeVerna : ManifestCheckResult
    data class NeizvestnyKlyuch(val kid: String) : ManifestCheckResult
    data object NeManifest : ManifestCheckResult
}
