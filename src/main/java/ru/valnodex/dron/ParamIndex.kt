/*
 * Looks up model parameters by name, preferring an exact full-name match over a match on one name
 * part.
 */
package ru.valnodex.dron

/**
 * Таблица параметров модели с поиском по имени: сначала полное имя целиком,
 * затем любая из его частей через "|".
 */
class ParamIndex(val params: List<ParamInfo>) {
    /**
     * The exact pass covers the whole list first, so an exact match late in the list beats an
     * earlier part match.
     */
    fun findParameter(name: String): ParamInfo? =
        params.firstOrNull { it.fullName == name }
            ?: params.firstOrNull { name in it.getNameParts() }
}
