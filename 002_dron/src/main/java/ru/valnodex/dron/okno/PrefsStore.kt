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
    override fun writeFile(path: String, content: String) {
        store[path] = content
    }

    @Synchronized
    override fun listFiles(dir: String): List<String> {
        // Only direct children are listed: with dir "a", "a/x" gives "x" but "a/b/x" is
        // skipped.
        return store.keys
            .filter { it.startsWith("$dir/") && !it.removePrefix("$dir/").contains('/') }
            .map { it.removePrefix("$dir/") }
            .sorted()
    }

    @Synchronized
    override fun listDirectories(dir: String): List<String> {
        // First-level subfolders only: "a/b/x" and "a/b/y" yield one "b", while "a/x" yields
        // nothing.
        return store.keys
            .filter { it.startsWith("$dir/") }
            .map { it.removePrefix("$dir/") }
            .filter { it.contains('/') }
            .map { it.substringBefore('/') }
            .distinct()
            .sorted()
    }

    @Synchronized
    override fun deleteFile(path: String) {
        store.remove(path)
    }
}
