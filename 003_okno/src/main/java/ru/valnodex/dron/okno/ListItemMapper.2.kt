package ru.valnodex.dron.okno

class ListItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Index must be a non-null Number; fractions truncate, so 2.7 reads items[2].
     */
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
