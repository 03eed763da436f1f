/*
 * Groups a DroneClient source with its fingerprints, plus an optional model and label.
 */
package ru.valnodex.dron

class Bundle(
    val source: DroneClient,
    val findings: List<Fingerprint>,
    val model: Model?,
    val label: String?,
)
