package ru.valnodex.dron.okno

/** Для любого аргумента возвращает null. */
object VoidNullFunction : (Any?) -> Nothing? {
    /**
     * Same behaviour as NoOpFunction1: argument ignored, result always null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
