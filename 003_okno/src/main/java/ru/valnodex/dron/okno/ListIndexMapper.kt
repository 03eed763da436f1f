package ru.valnodex.dron.okno

/**
 * Класс для сопоставления индексов списка.
 */
class ListIndexMapper(
    private val transform: (Any?) -> Any?,
    private val data: List<Any?>
) {
    
    /**
     * An index outside data throws IndexOutOfBoundsException before transform runs.
     */
    fun mapItem(index: Int) = transform(data[index])
}
