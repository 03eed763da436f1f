package ru.valnodex.dron.security

/** Шаблон строки TracerPid. */
private val TRACER_PID_REGEX = Regex("TracerPid:\\s*(\\d+)")

/**
 * Ищет в списке аргументов JVM признаки отладки или подключённого агента:
 * `-agentlib:jdwp`, `-Xrunjdwp`, `-Xdebug` и `-javaagent:` (без учёта регистра).
 */
fun hasDebuggerArgs(jvmArguments: List<String>): Boolean {
    return jvmArguments.any { arg ->
        val lower = arg.lowercase()
        // Substring checks catch jdwp options with any suffix, such as
        // "-agentlib:jdwp=transport=dt_socket", but "-xdebug" must match exactly.
        lower.contains("-agentlib:jdwp") ||
            lower.contains("-xrunjdwp") ||
            lower == "-xdebug" ||
            lower.startsWith("-javaagent:")
    }
}

/**
 * Сравнивает строку с эталоном без учёта регистра и пробелов по краям.
 * Пустые строки и null не считаются совпадением.
 */
fun hashesMatch(actual: String?, expected: String?): Boolean {
    val a = actual?.trim()?.lowercase() ?: return false
    val e = expected?.trim()?.lowercase() ?: return false
    // Blank input trims to empty and is rejected, so two blank strings never match.
    return a.isNotEmpty() && e.isNotEmpty() && a == e
}
