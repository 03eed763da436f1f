/*
 * Casts the argument to Number, truncates it to Int, and transforms that list element.
 */
package ru.valnodex.dron.okno

class ListItemFetcher(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
