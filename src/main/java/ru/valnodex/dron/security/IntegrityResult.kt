package ru.valnodex.dron.security

/**
 * Результат проверки защиты: признак [ok] и список причин [problems].
 */
data class IntegrityResult(
    val ok: Boolean,
    val problems: List<String> = emptyList(),
)
