/*
 * Keeps a capped, in-memory list of log lines. The list is filled from a stored text file the
 * first time it is used, and the whole file is rewritten after each append. Each append adds one
 * tab-separated row of clock time, drone, action and details, followed by indented state lines. It
 * then drops the oldest lines past the cap and bumps a Compose-observable counter so that readers
 * can recompose. All access to the shared list goes through synchronized methods, each of which
 * first calls load.
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import ru.valnodex.dron.Storage

class ActionLog(
    private val storage: Storage? = null,
    private val clock: () -> String = {
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
) {
    var count by mutableIntStateOf(0)
        private set

    private val lines = mutableListOf<String>()

    private var loaded = false

    @Synchronized
    private fun load() {
        if (loaded) return

        // The flag is set before reading, so a missing storage or a failed read leaves the list
        // empty for the rest of this instance's life instead of being retried.
        loaded = true

        val stored = runCatching {
            storage?.readFile(FILE)
        }.getOrNull() ?: return

        lines.addAll(
            stored.lineSequence().filter(String::isNotBlank)
        )
    }

    @Synchronized
    fun append(
        action: String,
        drone: String,
        details: String,
        stateLines: List<String>
    ) {
        load()

        val row = listOf(
            clock(),
            drone,
            action,
            details
        ).joinToString(separator = "\t") { field ->
            field.replace('\t', ' ').replace('\n', ' ')
        }

        lines += row
        // Each state line starts with a tab, so it reads as a line with an empty first field under
        // the four-field row it follows.
        lines += stateLines.map { line -> "\t${line.replace('\n', ' ')}" }

        // For example, 4998 lines plus one row and three state lines gives 5002, so the two oldest
        // lines are removed from the front.
        if (lines.size > MAX_LINES) {
            repeat(lines.size - MAX_LINES) {
                lines.removeAt(0)
            }
        }

        runCatching {
            storage?.writeFile(
                FILE,
                lines.joinToString(separator = "\n", postfix = "\n")
            )
        }

        count += 1
    }

    val text: String
        get() = getLines().joinToString(separator = "\n")

    @Synchronized
    fun getLines(): List<String> {
        load()
        return lines.toList()
    }

    companion object {
        private const val FILE = "zhurnal.txt"
        private const val MAX_LINES = 5000
    }
}
