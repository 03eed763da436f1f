/*
 * Pairs a FitResult state with the list of reasons explaining it.
 */
package ru.valnodex.dron

data class Applicability(val state: FitResult, val reasons: List<String>) {
    override fun toString(): String = "Primenimost(sostoyanie=$state, prichiny=$reasons)"
}
