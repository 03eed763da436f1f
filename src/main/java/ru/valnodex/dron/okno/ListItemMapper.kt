package ru.valnodex.dron.okno

/** Преобразование i -> function(list[i]) для items в LazyColumn. */
class ListItemMapper<T>(private val function: (T) -> Any?, private val list: List<T>) : (Int) -> Any? {
    /**
     * An index outside the bounds of list throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = function(list[i])

    /**
     * Index must be a non-null Number; fractions truncate, so 2.7 reads items[2].
     */
    @JvmName("invokeNumber")
    operator fun invoke(index: Any?): Any? = function(list[(index as Number).toInt()])
}
