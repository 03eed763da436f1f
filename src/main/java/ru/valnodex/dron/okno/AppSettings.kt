/*
 * Keeps app settings as key=value lines in one storage file. They are read once into memory, and
 * the whole file is rewritten on each change.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.Storage

/**
 * Two locks are used, always in this order: the instance lock from setValue, then the map lock
 * that guards every map access.
 */
class AppSettings(
    private val storage: Storage
) {
    /**
     * Loaded once at construction. A missing or unreadable file gives an empty map. LinkedHashMap
     * keeps the file's order, and a repeated key keeps its last value.
     */
    private val values: MutableMap<String, String> = run {
        // setValue writes the same file name; the two must stay in step.
        val lines = runCatching { storage.readFile("nastrojki.txt") }
            .getOrNull()
            ?.lineSequence()
            ?: return@run mutableMapOf()

        // Lines parseLine rejects are lost from the file at the next rewrite, which is built from
        // the map alone.
        lines.mapNotNull { line ->
            parseLine(line)
        }.toMap(LinkedHashMap())
    }

    fun getValue(key: String): String? = synchronized(values) { values[key] }

    /**
     * Text that is not an integer gives null, the same as a missing key.
     */
    fun getInt(key: String): Int? = getValue(key)?.toIntOrNull()

    fun setInt(key: String, value: Int) = setValue(key, value.toString())

    // One setValue at a time, file write included, so a slower writer cannot put back an older
    // snapshot.
    @Synchronized
    fun setValue(key: String, value: String) {
        val content = synchronized(values) {
            // An unchanged value skips the file write.
            if (values[key] == value) return
            values[key] = value
            // Keys must not contain '=' and neither part may contain a line break, or the next
            // load splits them differently; new keys go last.
            values.entries.joinToString(separator = "\n", postfix = "\n") {
                "${it.key}=${it.value}"
            }
        }
        // Ошибки записи файла игнорируются.
        runCatching { storage.writeFile("nastrojki.txt", content) }
    }

    companion object {
        /**
         * Splits at the first '=' only, so "a = b=c" gives "a" to "b=c". Lines without '=' are
         * dropped.
         */
        private fun parseLine(line: String): Pair<String, String>? {
            val parts = line.split('=', limit = 2)

            return if (parts.size == 2) {
                parts[0].trim() to parts[1].trim()
            } else {
                null
            }
        }
    }
}
