/*
 * Pairs a list of Fingerprint values with named numeric readings.
 */
package ru.valnodex.dron

internal class ScanResult(
    val otpechatki: List<Fingerprint>,
    val znacheniya: Map<String, Double>
)
