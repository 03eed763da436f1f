/*
 * Writes applied parameter values as tab-separated rows under a header, reads them back, and lists
 * those differing from current readings.
 */
package ru.valnodex.dron

object TsvCodec {
    /**
     * A name missing from current, or whose current value is close under isClose, yields no
     * change.
     */
    fun matchValues(applied: Map<String, Measurement>, current: Map<String, Double>): List<ParamChange> =
        applied.mapNotNull { (name, m) ->
            current[name]?.takeIf { !isClose(it, m.value) }?.let { ParamChange(name, m, it) }
        }

    /**
     * Tabs and line breaks become spaces, so no field can split or shift a row.
     */
    private fun escapeField(s: String) = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    fun serialize(assignments: Map<String, Measurement>): String = buildString {
        append("imya\tznachenie\tistochnik\tneproveren\tvremya\n")
        for ((name, m) in assignments) append("${escapeField(name)}\t${m.value}\t${escapeField(m.source)}\t${if (m.unverified) 1 else 0}\t${escapeField(m.time)}\n")
    }

    fun parse(text: String): Map<String, Measurement> {
        val result = linkedMapOf<String, Measurement>()
        for (line in text.lineSequence()) {
            if (line.isBlank() || line.startsWith("imya\t")) continue
            val parts = line.split('\t')
            if (parts.size < 5) continue
            val value = parts[1].toDoubleOrNull() ?: continue
            // Only "1" marks a value unverified; if a name repeats, its last row wins.
            result[parts[0]] = Measurement(value, parts[2], parts[3] == "1", parts[4])
        }
        return result
    }
}
