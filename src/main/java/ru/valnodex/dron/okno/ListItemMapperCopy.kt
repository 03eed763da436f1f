package ru.valnodex.dron.okno

/** Преобразование i -> function(list[i]) для items в LazyColumn. */
class ListItemMapperCopy<T>(private val function: (T) -> Any?, private val list: List<T>) : (Int) -> Any? {
    /**
     * Same as ListItemMapper: i must lie within the bounds of list.
     */
    override fun invoke(i: Int): Any? = function(list[i])
}
