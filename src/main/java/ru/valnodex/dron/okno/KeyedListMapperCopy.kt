package ru.valnodex.dron.okno

/** Преобразование index -> function(list[index]) для keyed items. */
class KeyedListMapperCopy<T>(private val function: (T) -> Any, private val list: List<T>) : (Int) -> Any {
    /**
     * Identical to KeyedListMapper; index must be within the bounds of list.
     */
    override fun invoke(index: Int): Any = function(list[index])
}
