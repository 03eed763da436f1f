package ru.valnodex.dron

/** Работа с сохранёнными данными, поверх любого хранилища. */
class DataRepository(private val storage: Storage) {

    /**
     * Сохраняет снимок данных: отдельный файл на каждое сохранение и,
     * если это самое первое сохранение для этого устройства, ещё один
     * файл — как «первый снимок».
     */
    fun saveSnapshot(deviceId: String, name: String, snapshot: Snapshot) {
        val fileContent = serializeSnapshot(snapshot)
        // The same name overwrites the earlier snapshot file.
        storage.writeFile("snimki/$deviceId/$name.tsv", fileContent)

        // The first-snapshot file is written only when absent, so later saves never replace it.
        if (storage.readFile("pervye-snimki/$deviceId.tsv") == null) {
            storage.writeFile("pervye-snimki/$deviceId.tsv", fileContent)
        }
    }

    /** Последний в списке сохранённый снимок для устройства. */
    fun loadLatestSnapshot(deviceId: String): Snapshot? {
        val names = storage.listFiles("snimki/$deviceId")
        // "Latest" means the last name in listFiles order, so it depends on how the storage sorts
        // names.
        val latestName = names.lastOrNull() ?: return null
        val content = storage.readFile("snimki/$deviceId/$latestName") ?: return null
        return parseSnapshot(content)
    }

    /** Сохраняет бэкап настроек под именем. */
    fun saveBackup(deviceId: String, name: String, backup: Backup) {
        storage.writeFile("bekapy/$deviceId/$name.tsv", serializeBackup(backup))
    }

    /** Имена всех сохранённых бэкапов для устройства. */
    fun listBackupNames(deviceId: String): List<String> {
        // The suffix is stripped so these names can go straight back into loadBackup, which
        // appends it.
        return storage.listFiles("bekapy/$deviceId").map { it.removeSuffix(".tsv") }
    }

    /** Загружает бэкап по имени. */
    fun loadBackup(deviceId: String, name: String): Backup? {
        val content = storage.readFile("bekapy/$deviceId/$name.tsv") ?: return null
        return parseBackup(content)
    }

    /** Применённое для устройства; пустая карта, если файла нет. */
    fun loadAssignments(deviceId: String): Map<String, Measurement> {
        val content = storage.readFile("primenennoe/$deviceId.tsv") ?: return emptyMap()
        // Rows that TsvCodec cannot parse are skipped.
        return TsvCodec.parse(content)
    }

    /**
     * Replaces the whole file, so entries absent from the map are dropped.
     */
    fun saveAssignments(deviceId: String, assignments: Map<String, Measurement>) {
        storage.writeFile("primenennoe/$deviceId.tsv", TsvCodec.serialize(assignments))
    }

    /** Имена папок в «bekapy». */
    fun listBackupDirs(): List<String> = storage.listDirectories("bekapy")
}
