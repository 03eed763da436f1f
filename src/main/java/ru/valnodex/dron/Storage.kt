package ru.valnodex.dron

/**
 * Простое хранилище файлов по пути: путь → содержимое (текст).
 * Путь вида "папка1/папка2/имя-файла".
 */
interface Storage {
    /** Читает файл; null, если его нет. */
    fun readFile(path: String): String?

    /** Записывает файл. */
    fun writeFile(path: String, content: String)

    /** Имена файлов в папке. */
    fun listFiles(dir: String): List<String>

    /** Имена папок в папке. */
    fun listDirectories(dir: String): List<String>

    /** Удаляет файл по пути. По умолчанию не поддерживается. */
    fun deleteFile(path: String) {
        // Storages that cannot delete keep this default, so callers get an exception rather than a
        // silent no-op.
        throw UnsupportedOperationException("это хранилище не удаляет файлы")
    }
}
