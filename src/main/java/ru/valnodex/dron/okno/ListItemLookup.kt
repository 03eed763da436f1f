/*
 * Reads the element at a Number index cut to Int and returns transform of it.
 */
package ru.valnodex.dron.okno

class ListItemLookup(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
