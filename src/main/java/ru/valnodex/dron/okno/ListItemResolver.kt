/*
 * Converts a Number argument to an Int index and applies transform to that item.
 */
package ru.valnodex.dron.okno

class ListItemResolver(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
