package ru.valnodex.dron.okno

/** Преобразование index -> function(list[index]) для keyed items. */
class KeyedListMapper<T>(private val function: (T) -> Any, private val list: List<T>) : (Int) -> Any {
    /**
     * The result must be non-null; an index outside list throws.
     */
    override fun invoke(index: Int): Any = function(list[index])
}
