package ru.valnodex.dron

// Описание параметра в сыром виде, как оно пришло в ответе дрона.
class ParamRecord(
    val table: Int,
    val index: Int,
    val type: Int,
    val size: Int,
    val factoryValue: ByteArray,   // 4 байта заводского значения
    val minValue: ByteArray,       // 4 байта минимума
    val maxValue: ByteArray,       // 4 байта максимума
    val name: String               // полное имя, части разделены "|"
)
