package ru.valnodex.dron.okno

/**
 * Описание параметра. [nazvanieRu] — русское название, [nazvanie] — название на текущем языке
 * интерфейса. [tolkoPoRusski] — описание есть только на русском, английского нет.
 */
data class ParameterDescription(
    val nazvanie: String?,
    val podrobno: String?,
    val razdel: String?,
    val nazvanieRu: String? = nazvanie,
    val tolkoPoRusski: Boolean = false
)
