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

// Описание в числах: заводское значение и пределы по типу параметра.
fun ParamRecord.toParamInfo(): ParamInfo = ParamInfo(
    table = table,
    index = index,
    type = type,
    size = size,
    factoryValue = ValueCodec.decodeLimit(type, factoryValue),
    minValue = ValueCodec.decodeLimit(type, minValue),
    maxValue = ValueCodec.decodeLimit(type, maxValue),
    fullName = name,
)
