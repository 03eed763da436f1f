/*
 * Function object that ignores its argument and always returns null.
 */
package ru.valnodex.dron.okno

object DiscardFunction : (Any?) -> Any? {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(value: Any?): Any? = null
}
