package ru.valnodex.dron

// Описание параметра со значениями в числах.
data class ParamInfo(
    val table: Int,
    val index: Int,
    val type: Int,
    val size: Int,
    val factoryValue: Double,   // заводское значение
    val minValue: Double,       // минимум для параметра
    val maxValue: Double,       // максимум для параметра
    val fullName: String   // полное имя, части разделены "|"
) {
    // Части имени без пробелов по краям, пустые отброшены.
    fun getNameParts(): List<String> =
        fullName.split('|').map { it.trim() }.filter { it.isNotEmpty() }

    override fun toString(): String =
        "Parametr(tablica=$table, idx=$index, tip=$type, razmer=$size, zavod=$factoryValue, min=$minValue" +
            ", max=$maxValue, polnoeImya=$fullName)"
}
