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
) {
    // Те же поля под именами, которыми их читают экраны и службы окна.
    val name: String? get() = nazvanie
    val description: String? get() = podrobno
    val category: String? get() = razdel
    val nameRu: String? get() = nazvanieRu
    val onlyRussian: Boolean get() = tolkoPoRusski
}
