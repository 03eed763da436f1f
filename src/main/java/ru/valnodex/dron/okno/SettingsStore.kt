package ru.valnodex.dron.okno

import java.io.File
import ru.valnodex.dron.Storage

/** Хранилище настроек на диске в папке [root]; фабрика [Factory] выбирает папку и переносит старую. */
class SettingsStore(private val root: File) : Storage {
    fun getRoot(): File = root

    override fun readFile(key: String): String? {
        // A missing key, or a directory at that path, yields null rather than an exception.
        val f = File(root, key).takeIf { it.isFile }
        return f?.readText(Charsets.UTF_8)
    }

    override fun writeFile(key: String, content: String) {
        val f = File(root, key)
        f.parentFile?.mkdirs()
        // Запись во временный файл и атомарная замена целевого.
        val temp = File(f.parentFile, "${f.name}.chast")
        temp.writeText(content, Charsets.UTF_8)
        // Readers see either the old or the new content, never a half-written file. Where the file
        // system cannot move atomically, this throws instead of copying.
        java.nio.file.Files.move(temp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }

    override fun listFiles(relativePrefix: String): List<String> {
        val dir = File(root, relativePrefix)
        // Hides .chast temporaries left by interrupted writes.
        val list = dir.listFiles { f -> f.isFile && !f.name.endsWith(".chast") }
        // listFiles returns null for a missing directory, so the result is an empty list.
        return list?.map { it.name }?.sorted().orEmpty()
    }

    override fun listDirectories(relativePath: String): List<String> {
        val dir = File(root, relativePath)
        val list = dir.listFiles { f -> f.isDirectory }
        return list?.map { it.name }?.sorted().orEmpty()
    }

    override fun deleteFile(key: String) {
        // A failed delete is ignored; File.delete only returns false.
        File(root, key).delete()
    }

    companion object Factory {
        /** Создаёт хранилище в папке пользователя по умолчанию. */
        fun createDefault(): SettingsStore {
            val documents = javax.swing.filechooser.FileSystemView.getFileSystemView().defaultDirectory
            return forDirectory(documents)
        }

        /**
         * Хранилище в папке SkyTune внутри [documents]. Если SkyTune нет, а старая DronNastrojka есть, она переименовывается;
         * при неудачном переименовании используется старая папка.
         */
        fun forDirectory(documents: File): SettingsStore {
            val skyTuneDir = File(documents, "SkyTune")
            val oldDir = File(documents, "DronNastrojka")
            // Renames only when SkyTune is absent; if the rename fails, the old folder is kept so
            // existing settings stay readable.
            if (!skyTuneDir.exists() && oldDir.isDirectory && !oldDir.renameTo(skyTuneDir)) {
                return SettingsStore(oldDir)
            }
            return SettingsStore(skyTuneDir)
        }
    }
}
