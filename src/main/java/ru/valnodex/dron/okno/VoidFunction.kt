/*
 * Ignores whatever argument it gets and returns null on every call.
 */
package ru.valnodex.dron.okno

object VoidFunction : (Any?) -> Any? {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(value: Any?): Any? = null
}
