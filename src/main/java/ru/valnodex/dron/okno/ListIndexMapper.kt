/*
 * Turns an index into the transformed list element, usable as an (Int) -> Any? function.
 */
package ru.valnodex.dron.okno

/**
 * Класс для сопоставления индексов списка.
 */
class ListIndexMapper(
    private val transform: (Any?) -> Any?,
    private val data: List<Any?>
) : (Int) -> Any? {
    
    fun mapItem(index: Int) = transform(data[index])

    /**
     * Same result as mapItem.
     */
    public override fun invoke(i: Int): Any? {
        return transform(data[i])
    }
}
