package ru.valnodex.dron.okno

class ListIndexMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same mapping as ListIndexMapper: transform of items[i], throwing for an out-of-range index.
     */
    public override fun invoke(i: Int): Any? {
        return transform(items[i])
    }
}
