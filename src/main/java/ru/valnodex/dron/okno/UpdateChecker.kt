/*
 * Checks for a newer release without downloading it. The manifest is fetched over HTTP or HTTPS
 * from the URL supplier and capped in size. UpdateManifestParser then verifies it with the key
 * store, and its version is compared with the current one. fetchManifest returns an
 * UpdateCheckResult for every case it handles: a blank URL, a bad address, an IOException, a
 * non-200 code, an oversized body, and each parser verdict.
 */
package ru.valnodex.dron.okno

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import ru.valnodex.dron.KeyRing
import ru.valnodex.dron.KeyStore
import ru.valnodex.dron.ManifestCheckResult
import ru.valnodex.dron.UpdateManifestParser
import ru.valnodex.dron.Release

/**
 * Проверка обновлений: скачивает манифест по адресу из [ServerUrls], проверяет его подпись
 * через [UpdateManifestParser] и сравнивает версию из манифеста с текущей.
 * Само обновление этот класс не скачивает и не устанавливает.
 */
class UpdateChecker(
    private val config: KeyStore = KeyRing.load(),
    private val urlProvider: () -> String = { ServerUrls.updatesUrl() },
) {
    fun fetchManifest(currentVersion: String): UpdateCheckResult {
        val url = urlProvider().trim()
        // The URL is trimmed first, so a supplier returning only whitespace counts as not
        // configured.
        if (url.isEmpty()) return UpdateCheckResult.NotConfigured

        val uri = runCatching { URI.create(url) }.getOrNull()
        // A malformed address makes URI.create throw, which runCatching turns into null. A
        // relative address has no scheme, so it is rejected here too.
        if (uri == null || (uri.scheme != "https" && uri.scheme != "http")) {
            return UpdateCheckResult.ErrorState(Localizer.translate("неверный адрес манифеста обновлений"))
        }

        val code: Int
        val bytes: ByteArray
        try {
            val conn = uri.toURL().openConnection() as HttpURLConnection
            try {
                // Both timeouts are in milliseconds: 10 s to connect and 15 s to read.
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.requestMethod = "GET"
                code = conn.responseCode
                bytes = if (code == HttpURLConnection.HTTP_OK) {
                    // На байт больше предела, чтобы заметить слишком большой манифест.
                    conn.inputStream.use { stream -> UpdateUtils.readAtMost(stream, MAX_MANIFEST_BYTES + 1) }
                } else {
                    // A non-200 body is never read; the code is checked after the connection is
                    // closed.
                    ByteArray(0)
                }
            } finally {
                // Runs even when responseCode or the read throws, so the connection is released on
                // every path.
                conn.disconnect()
            }
        } catch (e: IOException) {
            return UpdateCheckResult.ErrorState(UpdateUtils.describeNetworkError(e))
        }

        if (code != HttpURLConnection.HTTP_OK) return UpdateCheckResult.ErrorState(Localizer.format("сайт обновлений ответил %d", code))
        if (bytes.size > MAX_MANIFEST_BYTES) {
            return UpdateCheckResult.ErrorState(Localizer.translate("манифест обновлений слишком большой"))
        }

        // The body is decoded as UTF-8 before signature verification.
        return when (val result = UpdateManifestParser.parseUpdate(bytes.decodeToString(), config)) {
            is ManifestCheckResult.Verno ->
                if (UpdateUtils.compareVersions(result.update.version, currentVersion) > 0) {
                    UpdateCheckResult.UpdateAvailable(result.update)
                } else {
                    UpdateCheckResult.Fresh
                }
            is ManifestCheckResult.NeizvestnyKlyuch -> UpdateCheckResult.ErrorState(
                Localizer.translate(
                    "обновление подписано ключом, которого эта версия не знает: скачайте свежую версию на сайте",
                )
            )
            // A bad signature and an unreadable manifest each get a distinct message, and no
            // update is offered in either case.
            ManifestCheckResult.PodpisNeVerna ->
                UpdateCheckResult.ErrorState(
                    Localizer.translate("подпись манифеста обновлений не сходится: обновление не предлагается"),
                )
            ManifestCheckResult.NeManifest ->
                UpdateCheckResult.ErrorState(
                    Localizer.translate("манифест обновлений не читается или не подписан"),
                )
        }
    }

    companion object {
        /** Предельный размер манифеста обновлений в байтах. */
        private const val MAX_MANIFEST_BYTES = 256 * 1024
    }
}

/** Проверенный выпуск из манифеста. */
private val ManifestCheckResult.Verno.update: Release get() = obnovlenie
