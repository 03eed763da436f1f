/*
 * Saves and loads parameter snapshots and backups as tab-separated text. Both use one writer and
 * one reader and differ only in the marker line, so a snapshot file never parses as a backup and a
 * backup file never parses as a snapshot. Value order is kept both ways.
 */
package ru.valnodex.dron

/**
 * Снимок значений параметров дрона: [version] — источник (модель и прошивка),
 * [values] — полное имя параметра → значение, в порядке чтения.
 */
open class Snapshot(val version: String, val values: Map<String, Double>) {
    /**
     * The exact class check keeps a Snapshot and a Backup with the same data unequal.
     */
    override fun equals(other: Any?): Boolean =
        other is Snapshot && other.javaClass == javaClass && other.version == version && other.values == values

    /**
     * Uses the same two fields as equals, so equal objects get equal hashes.
     */
    override fun hashCode(): Int = 31 * version.hashCode() + values.hashCode()

    override fun toString(): String = "Snimok(versiya=$version, znacheniya=$values)"
}

/** Бэкап настроек: тот же снимок, сохранённый для отката; файл помечен как бэкап. */
class Backup(version: String, values: Map<String, Double>) : Snapshot(version, values) {
    override fun toString(): String = "Bekap(versiya=$version, znacheniya=$values)"
}

private const val SNAPSHOT_MARK = "#skytune-snimok"
private const val BACKUP_MARK = "#skytune-bekap"

/**
 * Tabs and line breaks would break the row structure, so they become spaces; a name that contained
 * them reads back changed.
 */
private fun cleanField(s: String) = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

/**
 * Файл: строка-метка, строка `#versiya`, шапка `imya\tznachenie`, затем строка на параметр.
 */
private fun writeTable(mark: String, snapshot: Snapshot): String = buildString {
    append(mark).append('\n')
    append("#versiya\t").append(cleanField(snapshot.version)).append('\n')
    append("imya\tznachenie\n")
    // formatNumber writes whole numbers without a fraction, so 5.0 is saved as "5".
    for ((name, value) in snapshot.values) append(cleanField(name)).append('\t').append(formatNumber(value)).append('\n')
}

/** null, если метка не та или хоть одна строка не разбирается. */
private fun readTable(mark: String, text: String): Pair<String, Map<String, Double>>? {
    // Dropping empty lines and a trailing \r lets CRLF files and blank lines read correctly.
    val lines = text.lines().map { it.removeSuffix("\r") }.filter { it.isNotEmpty() }
    if (lines.size < 3 || lines[0] != mark) return null
    if (!lines[1].startsWith("#versiya\t") || lines[2] != "imya\tznachenie") return null
    val values = linkedMapOf<String, Double>()
    for (line in lines.drop(3)) {
        val parts = line.split('\t')
        // A name repeated in the file keeps its last value but stays in its first position.
        if (parts.size != 2 || parts[0].isEmpty()) return null
        // One unreadable number rejects the whole file, not just that row.
        values[parts[0]] = parts[1].toDoubleOrNull() ?: return null
    }
    // The version is whatever follows the prefix and may be empty.
    return lines[1].removePrefix("#versiya\t") to values
}

fun serializeSnapshot(snapshot: Snapshot): String = writeTable(SNAPSHOT_MARK, snapshot)

fun parseSnapshot(text: String): Snapshot? =
    readTable(SNAPSHOT_MARK, text)?.let { (version, values) -> Snapshot(version, values) }

fun serializeBackup(backup: Backup): String = writeTable(BACKUP_MARK, backup)

/** null — это не файл бэкапа. */
fun parseBackup(text: String): Backup? =
    readTable(BACKUP_MARK, text)?.let { (version, values) -> Backup(version, values) }
