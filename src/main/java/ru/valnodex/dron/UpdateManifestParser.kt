/*
 * Checks a signed update manifest and turns it into an Update. The envelope JSON carries the
 * payload as a string in "dannye" and a hex signature in "podpis". The payload's "v" must be 1,
 * and its "kid" picks a public key from the KeyRegistry for the Ed25519 check over the payload
 * text. The manifest fields are validated by parseManifest only after the signature passes.
 * Malformed input gives NeManifest, while an unknown key and a bad signature have their own
 * results.
 */
package ru.valnodex.dron

import java.util.LinkedHashMap
import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object UpdateManifestParser {
    /** Версия: до четырёх числовых частей через точку. */
    private val versionRegex = Regex("""\d{1,4}(\.\d{1,4}){0,3}""")

    /**
     * Matches lowercase hex only, so the hash is lowercased before it is matched.
     */
    private val sha256Regex = Regex("[0-9a-f]{64}")

    private fun parseJsonObject(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

    /**
     * Возвращает значение поля строкой или null, если поле отсутствует либо
     * не является JSON-строкой.
     */
    private fun JsonObject.getStringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Проверяет подписанный манифест обновления и возвращает структурированное
     * решение.
     */
    fun parseUpdate(fileText: String, keyRegistry: KeyRegistry): ManifestCheckResult {
        val envelope = parseJsonObject(fileText)
            ?: return ManifestCheckResult.NeManifest
        val payload = envelope.getStringField("dannye")
            ?: return ManifestCheckResult.NeManifest
        val signatureHex = envelope.getStringField("podpis")
            ?: return ManifestCheckResult.NeManifest
        // A signature of odd length or with non-hex characters counts as a malformed file, not as
        // a wrong signature.
        val signature = hexToBytes(signatureHex)
            ?: return ManifestCheckResult.NeManifest
        // The signature covers the payload string exactly as sent, so it is verified over that
        // text and not over the parsed object.
        val data = parseJsonObject(payload)
            ?: return ManifestCheckResult.NeManifest
        val version = data["v"] as? JsonPrimitive
        // The version must be the JSON number 1, so the string "1" and the number 1.5 are both
        // rejected.
        if (version == null || version.isString || version.intOrNull != 1) {
            return ManifestCheckResult.NeManifest
        }
        val kid = data.getStringField("kid") ?: return ManifestCheckResult.NeManifest
        val publicKey = keyRegistry.getKey(kid)
            ?: return ManifestCheckResult.NeizvestnyKlyuch(kid)
        // Any exception thrown during verification counts as an invalid signature.
        val validSignature = runCatching { Ed25519Verifier.verifySignature(publicKey, payload.encodeToByteArray(), signature) }
            .getOrDefault(false)
        if (!validSignature) return ManifestCheckResult.PodpisNeVerna
        val update = parseManifest(data)
            ?: return ManifestCheckResult.NeManifest
        return ManifestCheckResult.Verno(update)
    }

    /** Проверяет «dannye» и преобразует в [Update]. */
    private fun parseManifest(data: JsonObject): Update? {
        // Casts such as jsonObject throw when a value has the wrong JSON type, and the catch below
        // turns that into null.
        return try {
            if (data.getStringField("product") != "skytune-update") {
                null
            } else {
                val version = data.getStringField("versiya")
                // For example, 1.20.3 matches, while 1.2.3.4.5 and 12345 do not.
                if (version == null || !versionRegex.matches(version)) {
                    null
                } else {
                    val filesObject = data["fajly"]?.jsonObject
                    if (filesObject == null) {
                        null
                    } else {
                        val files = LinkedHashMap<String, UpdateFile>()
                        for ((key, value) in filesObject) {
                            val entry = value.jsonObject
                            // Each return null here leaves parseManifest, so one bad entry rejects
                            // the whole manifest.
                            val address = entry.getStringField("adres") ?: return null
                            if (!address.startsWith("https://") &&
                                !address.startsWith("http://")
                            ) {
                                return null
                            }
                            val sha256 = (entry.getStringField("sha256") ?: return null)
                                .lowercase(Locale.ROOT)
                            if (!sha256Regex.matches(sha256)) return null
                            val sizeElement = entry["razmer"] as? JsonPrimitive
                            // The size must be a JSON number, so a quoted size or a fraction gives
                            // null.
                            if (sizeElement == null || sizeElement.isString) return null
                            val size = sizeElement.longOrNull
                            // Не больше 600 МиБ на файл.
                            if (size == null || size !in 1L..629_145_600L) {
                                return null
                            }
                            files[key] = UpdateFile(address, sha256, size)
                        }
                        if (files.isEmpty()) {
                            null
                        } else {
                            Update(
                                version = version,
                                changelog = data["chto_novogo"]?.jsonPrimitive?.contentOrNull ?: "",
                                release = data["vypusk"]?.jsonPrimitive?.contentOrNull ?: "",
                                files = files,
                            )
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Любое несоответствие формы файла проверке — не корректный
            // манифест.
            null
        }
    }
}
