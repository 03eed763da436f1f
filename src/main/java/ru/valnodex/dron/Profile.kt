/*
 * Holds a named parameter profile with ordered threshold settings, a verification status, and two
 * name sets: optional and noScale.
 */
package ru.valnodex.dron

/** Профиль параметров. */
data class Profile(
    val fileName: String,
    val name: String,
    val description: String,
    val check: VerificationStatus,
    val settings: List<Pair<String, Threshold>>,
    val optional: Set<String>,
    val noScale: Set<String>,
) {
    /**
     * Settings print as a list of name and threshold pairs, in their stored order.
     */
    override fun toString(): String =
        "Profil(fajl=$fileName, imya=$name, opisanie=$description, proverka=$check, nastrojki=$settings" +
            ", neobyazatelno=$optional, neUmenshat=$noScale)"
}
