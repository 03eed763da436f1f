/*
 * Lazily reads the bundled version resource once, trimmed, falling back to "dev" when absent.
 */
package ru.valnodex.dron.okno

object VersionInfo {
    private val versionLazy = lazy {
        VersionInfo::class.java.getResourceAsStream("/dannye/versiya.txt")
            ?.use { it.readBytes().decodeToString().trim() }
            ?: "dev"
    }

    val version: String by versionLazy
}
