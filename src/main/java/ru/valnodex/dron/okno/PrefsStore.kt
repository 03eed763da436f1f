/*
 * Implements Storage with one map, so files and folders exist only as key strings, and every
 * method locks on the same instance so concurrent calls cannot interleave.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.Storage

/**
 * Хранилище «ключ — значение» в памяти. Ключи образуют пути через «/».
 */
class PrefsStore : Storage {

    private val store = mutableMapOf<String, String>()

    @Synchronized
    override fun readFile(path: String): String? = store[path]

    @Synchronized
    override fun writeFile(key: String, value: String) {
        store[key] = value
    }

    @Synchronized
    override fun listFiles(prefix: String): List<String> {
        // Only direct children are returned: for prefix "a", key "a/b" yields "b", while "a/b/c"
        // is skipped.
        return store.keys
            .filter { it.startsWith("$prefix/") && !it.removePrefix("$prefix/").contains('/') }
            .map { it.removePrefix("$prefix/") }
            .sorted()
    }

    @Synchronized
    override fun listDirectories(prefix: String): List<String> {
        // Folders are inferred from deeper keys: "a/b/c" and "a/b/d" under prefix "a" give "b"
        // once.
        return store.keys
            .filter { it.startsWith("$prefix/") }
            .map { it.removePrefix("$prefix/") }
            .filter { it.contains('/') }
            .map { it.substringBefore('/') }
            .distinct()
            .sorted()
    }

    @Synchronized
    override fun deleteFile(key: String) {
        store.remove(key)
    }
}
