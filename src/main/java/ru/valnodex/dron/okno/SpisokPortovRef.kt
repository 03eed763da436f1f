package ru.valnodex.dron.okno

// Поставщик списка портов: делегирует spisokPortov().
internal object SpisokPortovRef : () -> List<PortInfo> {
    /**
     * Each call queries spisokPortov() again; this object keeps no list.
     */
    override fun invoke(): List<PortInfo> = spisokPortov()
}
