package ru.valnodex.dron.okno

/**
 * Класс для преобразования индексов списка.
 */
class ListIndexMapperAlt(
    private val transform: (Any?) -> Any?,
    private val data: List<Any?>
) {
    
    /**
     * Same rule: an invalid index throws before transform is ever called.
     */
    fun mapItem(index: Int) = transform(data[index])
}
