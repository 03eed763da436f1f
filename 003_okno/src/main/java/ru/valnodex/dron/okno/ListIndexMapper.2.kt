package ru.valnodex.dron.okno

class ListIndexMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies transform to items[i]; an index outside items throws.
     */
    public override fun invoke(i: Int): Any? {
        return transform(items[i])
    }
}
