package ru.valnodex.dron.okno

/** Для любого аргумента возвращает null. */
object NoOpFunction1 : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
