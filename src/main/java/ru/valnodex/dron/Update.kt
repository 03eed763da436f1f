package ru.valnodex.dron

// Содержимое обновления: версия, список изменений, выпуск и набор файлов.
data class Update(
    val version: String,
    val changelog: String,        // что в обновлении
    private val release: String,  // выпуск
    private val files: Map<String, UpdateFile>
) {
    /**
     * Returns null when no file has this name.
     */
    fun getFile(name: String): UpdateFile? = files[name]

    /**
     * Also prints the private release and files fields.
     */
    override fun toString(): String =
        "Obnovlenie(versiya=$version, chtoNovogo=$changelog, vypusk=$release, fajly=$files)"
}

/** Выпуск обновления под именем, которым его зовут службы окна. */
typealias Release = Update
