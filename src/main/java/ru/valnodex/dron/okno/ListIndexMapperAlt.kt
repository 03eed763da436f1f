/*
 * Looks up an element by index and passes it through transform.
 */
package ru.valnodex.dron.okno

/**
 * Класс для преобразования индексов списка.
 */
class ListIndexMapperAlt(
    private val transform: (Any?) -> Any?,
    private val data: List<Any?>
) : (Int) -> Any? {
    
    /**
     * An index outside data throws before transform runs.
     */
    fun mapItem(index: Int) = transform(data[index])

    public override fun invoke(i: Int): Any? {
        return transform(data[i])
    }
}
