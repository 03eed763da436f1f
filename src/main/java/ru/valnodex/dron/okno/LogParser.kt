package ru.valnodex.dron.okno

/*
 * Разбор журнала изменений настроек.
 */

private val OK_RE = Regex("""^ок\s+(.+?): (.+?) → (.+)$""")
private val MIMO_RE = Regex("""^МИМО (.+?): просили (.+?), стало (.+)$""")

/**
 * Записи «ок»/«МИМО» для настройки [name] или любого её псевдонима (через «|»).
 * Строка без табуляции в начале задаёт поля следующих записей. Новые сверху.
 */
fun parseEntries(lines: List<String>, name: String): List<ZapisIstorii> {
    // The whole name is kept too, so "a | b" matches keys "a", "b" and "a | b".
    val aliases: Set<String> = name.split('|').map { it.trim() }.filter { it.isNotEmpty() }.toSet() + name
    val out = mutableListOf<ZapisIstorii>()
    var tag: List<String>? = null
    for (line in lines) {
        // Header fields apply to every entry until the next header; entries before any header are
        // skipped.
        if (!line.startsWith("\t")) { tag = line.split('\t'); continue }
        val t = tag ?: continue
        val body = line.removePrefix("\t")
        val ok = OK_RE.find(body)
        // A line matching the "ок" pattern is never tried as "МИМО".
        val mimo = if (ok == null) MIMO_RE.find(body) else null
        val (n, effect, reality) = when {
            ok != null -> Triple(ok.groupValues[1], ok.groupValues[2], ok.groupValues[3])
            mimo != null -> Triple(mimo.groupValues[1], Strings.format("просили %s", mimo.groupValues[2]), mimo.groupValues[3])
            else -> continue
        }
        if (matchesAnyAlias(aliases, n)) {
            // Missing header fields become empty strings.
            out.add(ZapisIstorii(t.getOrElse(0) { "" }, t.getOrElse(1) { "" }, t.getOrElse(2) { "" }, effect, reality, ok != null))
        }
    }
    // Reversed so later lines come first.
    return out.reversed()
}

/** Ключ совпадает с псевдонимом целиком или любой своей частью через «|». */
private fun matchesAnyAlias(aliases: Set<String>, key: String): Boolean {
    if (key in aliases) return true
    val parts = key.split('|').map { it.trim() }
    return parts.any { it in aliases }
}
