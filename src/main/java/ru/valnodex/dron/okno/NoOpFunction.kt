/*
 * A singleton function that ignores its argument and always returns null.
 */
package ru.valnodex.dron.okno

object NoOpFunction : Function1<Any?, Nothing?> {
    override fun invoke(p: Any?): Nothing? {
        return null
    }
}
