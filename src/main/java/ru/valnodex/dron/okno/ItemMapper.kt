/*
 * Turns an index into the transform applied to that list element, callable as a function.
 */
package ru.valnodex.dron.okno

class ItemMapper(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    fun mapItem(index: Int): Any? = transform(items[index])
    public override fun invoke(p1: Int): Any? = mapItem(p1)
}
