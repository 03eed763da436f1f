package ru.valnodex.dron.okno

/**
 * Описание параметра. [nameRu] — русское название, [name] — название на текущем языке
 * интерфейса. [onlyRussian] — описание есть только на русском, английского нет.
 */
data class ParameterDescription(
    val name: String?,
    val description: String?,
    val category: String?,
    val nameRu: String? = name,
    val onlyRussian: Boolean = false
)
