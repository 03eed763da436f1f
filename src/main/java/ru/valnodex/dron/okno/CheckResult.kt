/*
 * Bundles one check's title, resulting state and detail text into a value-equality record.
 */
package ru.valnodex.dron.okno

data class CheckResult(val title: String, val state: CheckState, val detail: String)
