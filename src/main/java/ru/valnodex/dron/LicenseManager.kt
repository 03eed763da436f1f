package ru.valnodex.dron

/**
 * Хранение подтверждённых лицензий в приватном хранилище приложения.
 *
 * Каждая успешно активированная лицензия сохраняется целиком в файле
 * `licenzii/<serijnik_hash>.json`. При загрузке она проверяется заново,
 * локально, без обращения в сервис.
 */
class LicenseManager(
    private val storage: Storage,
    private val keySource: KeyRegistry = KeyRegistry.instance,
) {
    /**
     * The hash is used as given; the caller decides whether it is first passed through
     * safeFileName.
     */
    private fun licensePath(serialHash: String) = "licenzii/$serialHash.json"

    /**
     * Проверяет [licenseJson] и, если лицензия действительна, сохраняет её.
     * Возвращает результат проверки.
     */
    fun activate(licenseJson: String): LicenseCheckResult {
        // No expected hash here, since the device is only known once the license itself has been
        // parsed.
        val result =
            LicenseParser.parseResponse(
                licenseJson = licenseJson,
                keySource = keySource,
                expectedSerialHash = null,
            )
        // Only a verified license is written; a rejected one leaves any stored file as it was,
        // while a new valid one for the same hash overwrites it.
        if (result is LicenseCheckResult.Verna) {
            // The raw JSON is stored rather than the parsed License, so every later load rechecks
            // the same signed text.
            storage.writeFile(licensePath(result.license.serijnikHash), licenseJson)
        }
        return result
    }

    /**
     * Загружает сохранённую лицензию для [serialHash] и заново проверяет её.
     * Возвращает `null`, если сохранённой лицензии нет; иначе результат
     * повторной проверки.
     */
    fun loadLicense(serialHash: String): LicenseCheckResult? {
        // A missing file gives null, which differs from a stored license that fails the recheck.
        // The stored name is the licence's own hash: lowercase hex, which safeFileName keeps.
        val licenseJson = storage.readFile(licensePath(safeFileName(serialHash.lowercase()))) ?: return null
        // Unlike activate, the caller already names the device here, so the expected hash is
        // passed on.
        return LicenseParser.parseResponse(
            licenseJson = licenseJson,
            keySource = keySource,
            expectedSerialHash = serialHash,
        )
    }

    /**
     * `true`, когда среди сохранённых есть хотя бы одна лицензия, которая
     * всё ещё проходит проверку.
     */
    fun hasValidLicense(): Boolean =
        storage.listFiles("licenzii").any { name ->
            val json =
                runCatching { storage.readFile("licenzii/$name") }.getOrNull() ?: return@any false
            // Every file is rechecked in full on each call; an unreadable file counts as invalid,
            // and any() stops at the first verified one.
            val result =
                LicenseParser.parseResponse(
                    licenseJson = json,
                    keySource = keySource,
                    expectedSerialHash = null,
                )
            result is LicenseCheckResult.Verna
        }
}
