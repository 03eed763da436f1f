/*
 * Runs a fixed series of named checks over the built-in resources, signing keys, signed-payload
 * parsers, license storage and activation JSON, building one report line per check. The local
 * check helper runs each block and records either the block's returned detail text or the
 * exception that stopped it. All checks run even after a failure. The lines are then joined with a
 * summary line, and the failure count picks the exit code.
 */
package ru.valnodex.dron.okno

import androidx.compose.ui.text.font.FontFamily
import ru.valnodex.dron.KeyRegistry
import ru.valnodex.dron.LicenseCheckResult
import ru.valnodex.dron.LicenseManager
import ru.valnodex.dron.LicenseParser
import ru.valnodex.dron.ManifestCheckResult
import ru.valnodex.dron.UpdateKeys
import ru.valnodex.dron.UpdateManifestParser
import ru.valnodex.dron.hexToBytes
import ru.valnodex.dron.publicKeys
import ru.valnodex.dron.verifySignature
import java.io.File
import java.nio.file.Files

// Самопроверка сборки. Рапорт пишется в файл outputPath или, если он не задан,
// в stdout. Возвращает 0, если все пункты прошли, иначе 1.
fun runSelfCheck(outputPath: String?): Int {
    // One entry per check, in call order. failures counts the failed ones and alone decides the
    // summary line and the return value.
    val lines = mutableListOf<String>()
    var failures = 0

    // The Boolean-only check calls inside blocks resolve to the standard library check, since this
    // one needs a String name first. Their IllegalStateException, like any other exception, is
    // caught here and marks only that item as failed.
    fun check(name: String, block: () -> String) {
        val result = runCatching { block() }
        val status = if (result.isSuccess) "ok    " else "ОШИБКА "
        // On success the detail is the block's returned text. On failure it is the exception class
        // and message, for example "IllegalStateException: " followed by the lazy message.
        val detail = result.fold({ it }, { "${it::class.simpleName}: ${it.message}" })
        lines += "$status$name: $detail"
        if (result.isFailure) failures++
    }

    check("версия") {
        VersionInfo.version.also { check(it != "dev") { "нет versiya.txt в ресурсах" } }
    }
    check("встроенные данные") {
        val catalog = CatalogData.loadDefault()
        check(catalog.models.isNotEmpty() && catalog.profiles.isNotEmpty() &&
            catalog.catalog.isNotEmpty() && catalog.descriptions.isNotEmpty())
        "моделей ${catalog.models.size}, профилей ${catalog.profiles.size}, каталог ${catalog.catalog.size}"
    }
    // Covers three fixed images, one menu icon per MenuSection entry under menyu/, and five more
    // by path. Every id that Kartinki.zagruzit returns null for is listed.
    check("картинки") {
        val ids = listOf("logo", "ikonka", "uzor") +
            MenuSection.entries.map { "menyu/${it.slug}" } +
            listOf(
                "znachki/shchit-net", "znachki/shchit-ok", "znachki/dokument",
                "knopki/disketa", "drony/mini-2",
            )
        val missing = ids.filter { Kartinki.zagruzit(it) == null }
        check(missing.isEmpty()) { "нет: $missing" }
        "${ids.size} на месте"
    }
    check("шрифты и тексты лицензий") {
        val names = listOf(
            "Manrope-VF.ttf", "JetBrainsMono-Regular.ttf", "JetBrainsMono-Bold.ttf",
            "Manrope-OFL.txt", "JetBrainsMono-OFL.txt",
        )
        val missing = names.filter { VersionInfo::class.java.getResource("/shrifty/$it") == null }
        check(missing.isEmpty()) { "нет: $missing" }
        // If mono still equals the generic monospace family, the bundled font did not load.
        check(mono != FontFamily.Monospace) { "JetBrains Mono не загрузился" }
        "${names.size} на месте"
    }
    check("подпись Ed25519") {
        for ((id, key) in publicKeys) {
            // The !! turns a key that is not valid hex into a NullPointerException, which is
            // reported as a failure.
            val bytes = hexToBytes(key)!!
            check(bytes.size == 32) { "ключ $id не 32 байта" }
            // An all-zero 64-byte signature must be rejected for every key.
            check(!verifySignature(bytes, "проверка".encodeToByteArray(), ByteArray(64))) {
                "пустая подпись прошла ($id)"
            }
        }
        val provider = KeyRegistry.instance
        check(LicenseParser.parseResponse("{}", provider, null) == LicenseCheckResult.Bitaya)
        val fake = """{"dannye":"{\"v\":2,\"kid\":\"net-takogo\"}","podpis":"00"}"""
        check(LicenseParser.parseResponse(fake, provider, null) is LicenseCheckResult.NeizvestnyKlyuch)
        "java.security отвечает, ключей ${publicKeys.size}, поддельное не проходит"
    }
    check("подпись обновлений") {
        check(UpdateKeys.keys().isNotEmpty()) { "нет ключа обновлений" }
        // No update key may equal any license key.
        check(UpdateKeys.keys().values.none { it in publicKeys.values }) {
            "ключ обновлений совпал с ключом лицензий"
        }
        val provider = UpdateKeys.provider()
        for ((kid, key) in UpdateKeys.keys()) {
            val stored = provider.getKey(kid)
            check(stored != null && stored.size == 32 && hexToBytes(key)?.size == 32) {
                "ключ обновлений $kid не 32 байта"
            }
        }
        // An empty JSON object must be classed as not a manifest, and a payload naming an unknown
        // kid must be classed as an unknown key.
        check(UpdateManifestParser.parseUpdate("{}", provider) == ManifestCheckResult.NeManifest)
        val fake = """{"dannye":"{\"v\":1,\"kid\":\"net-takogo\"}","podpis":"00"}"""
        check(UpdateManifestParser.parseUpdate(fake, provider) is ManifestCheckResult.NeizvestnyKlyuch)
        "ключей ${UpdateKeys.keys().size}, неподписанный манифест не проходит"
    }
    check("хранилище лицензий") {
        val directory = Files.createTempDirectory("skytune-proverka").toFile()
        // The finally block removes the temp directory even when activation throws or the check
        // fails.
        try {
            val store = LicenseManager(SettingsStore(directory))
            check(store.activate("мусор") == LicenseCheckResult.Bitaya && !store.hasValidLicense())
            "мусор не сохраняется"
        } finally {
            directory.deleteRecursively()
        }
    }
    check("JSON активации") {
        // The device name holds quotes and a trailing backslash, so the returned body shows in the
        // report how they were escaped.
        val body = DvizhokSoedineniya.activationRequest("AAAAA-BBBBB-CCCCC-DDDDD", "00", """Mini "2" \""")
        check(DvizhokSoedineniya.errorMessage("""{"oshibka":"проверка"}""") == "проверка")
        body
    }
    check("разделы") { MenuSection.entries.joinToString { it.name } }

    val report = lines.joinToString(separator = "\n", postfix = "\n") +
        if (failures == 0) "ИТОГ: всё в порядке\n" else "ИТОГ: ошибок $failures\n"
    if (outputPath != null) {
        // A failed write is ignored. The return value still reflects only the checks.
        runCatching { File(outputPath).writeText(report) }
    } else {
        print(report)
    }
    return if (failures == 0) 0 else 1
}
