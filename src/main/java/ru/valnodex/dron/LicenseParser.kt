/*
 * Turns a license server response into a LicenseCheckResult in a fixed order: parse the envelope,
 * read the signed "dannye" string, check the version, look up the key by kid, verify the
 * signature, and only then build the License and compare it with the drone. Each step stops at its
 * first failure, so a later check never runs on data that failed an earlier one.
 */
package ru.valnodex.dron

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Разбор ответа и проверка подписи лицензии.
 *
 * Ответ — {"dannye":"<строка JSON>","podpis":"<hex Ed25519-подписи>"}.
 * Подписаны байты строки из поля "dannye"; поля лицензии лежат внутри
 * этой строки в виде JSON.
 */
object LicenseParser {

    /**
     * Any structural problem gives Bitaya; only an unknown kid (NeizvestnyKlyuch) and a bad
     * signature (PodpisNeVerna) have their own results.
     */
    fun parseResponse(
        licenseJson: String,
        keySource: KeyRegistry,
        expectedSerialHash: String?,
    ): LicenseCheckResult {
        val envelope = parseJsonObject(licenseJson) ?: return LicenseCheckResult.Bitaya
        val danniye = envelope["dannye"]?.jsonPrimitive?.contentOrNull ?: return LicenseCheckResult.Bitaya
        val podpisHex = envelope["podpis"]?.jsonPrimitive?.contentOrNull ?: return LicenseCheckResult.Bitaya
        val signature = hexToBytes(podpisHex) ?: return LicenseCheckResult.Bitaya
        val data = parseJsonObject(danniye) ?: return LicenseCheckResult.Bitaya

        // The version must be a JSON number equal to 2; the string "2" gives null here and is
        // rejected.
        val version = getIntField(data, "v")
        if (version != 2) return LicenseCheckResult.Bitaya

        val kid = getStringField(data, "kid") ?: return LicenseCheckResult.Bitaya
        val publicKey = keySource.getKey(kid) ?: return LicenseCheckResult.NeizvestnyKlyuch(kid)
        // Any exception from key decoding or the JCE is treated as a failed signature, not passed
        // to the caller.
        val signatureOk = try {
            // The signature is checked over the UTF-8 bytes of the received string, not a
            // re-serialized object, so key order and whitespace stay exactly as signed.
            verifySignature(publicKey, danniye.encodeToByteArray(), signature)
        } catch (e: Throwable) {
            false
        }
        if (!signatureOk) return LicenseCheckResult.PodpisNeVerna

        val license = buildLicense(data, kid) ?: return LicenseCheckResult.Bitaya

        return checkDevice(license, expectedSerialHash)
    }

    /** Сверка лицензии с дроном по хэшу серийного номера (регистр не важен). */
    internal fun checkDevice(license: License, expectedSerialHash: String?): LicenseCheckResult {
        // A null expected hash skips the comparison, and the license is accepted as Verna for any
        // drone.
        if (expectedSerialHash != null) {
            // buildLicense has already lowercased serijnikHash, so lowercasing the expected side
            // makes "ABCD…" match "abcd…".
            if (expectedSerialHash.lowercase() != license.serijnikHash) {
                return LicenseCheckResult.ChuzhojDron(license)
            }
        }
        return LicenseCheckResult.Verna(license)
    }

    private fun parseJsonObject(text: String): JsonObject? {
        return try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Throwable) {
            null
        }
    }

    private fun getStringField(obj: JsonObject, name: String): String? {
        val primitive = obj[name] as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        return primitive.content
    }

    private fun getIntField(obj: JsonObject, name: String): Int? {
        val primitive = obj[name] as? JsonPrimitive ?: return null
        // intOrNull gives null for values such as 2.5, so they fail the version check.
        if (primitive.isString) return null
        return primitive.intOrNull
    }

    private fun buildLicense(data: JsonObject, kid: String): License? {
        return try {
            val product = getStringField(data, "product")
            if (product != "skytune") return null

            val licenseId = getStringField(data, "license_id") ?: return null
            if (!licenseIdPattern.matches(licenseId)) return null

            // A missing field throws on !!, which the catch turns into null. Lowercasing before
            // the pattern lets uppercase hex pass.
            val serijnikHash = data["serijnik_hash"]!!.jsonPrimitive.content.lowercase()
            if (!serialHashPattern.matches(serijnikHash)) return null

            // model and vydana are optional and default to an empty string.
            val model = data["model"]?.jsonPrimitive?.contentOrNull ?: ""
            val vydana = data["vydana"]?.jsonPrimitive?.contentOrNull ?: ""

            License(
                licenseId = licenseId,
                kid = kid,
                serijnikHash = serijnikHash,
                model = model,
                vydana = vydana,
            )
        } catch (e: Throwable) {
            null
        }
    }

    private val serialHashPattern = Regex("[0-9a-f]{64}")
    private val licenseIdPattern = Regex("[0-9a-f]{32}")
}
