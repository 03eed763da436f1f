package ru.valnodex.dron.protection

/**
 * Результат проверки защиты: признак [ok] и список причин [prichiny].
 */
data class RezultatZashchity(
    val ok: Boolean,
    val prichiny: List<String> = emptyList(),
)
