package ru.valnodex.dron.okno

/** Преобразование i -> function(list[i]) для items в LazyColumn. */
class ListItemMapper<T>(private val function: (T) -> Any?, private val list: List<T>) : (Int) -> Any? {
    /**
     * An index outside the bounds of list throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = function(list[i])
}
