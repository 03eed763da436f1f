/*
 * Singleton function that ignores its argument and always returns null.
 */
package ru.valnodex.dron.okno

object NullFunction : (Any?) -> Any? {
    fun returnNull(o: Any?): Nothing? = null

    override fun invoke(o: Any?): Any? = returnNull(o)
}
