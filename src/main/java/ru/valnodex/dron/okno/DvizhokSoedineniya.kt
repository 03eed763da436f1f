/*
 * Sends POST requests to the configured server with HttpURLConnection. aktivirovat sends a JSON
 * activation request and returns the body of a 200 answer; otpravitParametry sends a tab-separated
 * table and returns nothing on success. Both go through post, which reads the base address from
 * the serverUrl supplier on every call, validates it and returns the status code with the answer
 * text. Every refusal becomes an IllegalStateException through error. Its message comes from the
 * answer's oshibka field when errorMessage finds one, and from the status code otherwise.
 */
package ru.valnodex.dron.okno

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Связь с сервером: активация ключом, `POST <адрес>/api/aktivaciya`, и отправка параметров
 * неизвестной модели, `POST <адрес>/api/parametry`.
 *
 * Ответ 200 — файл лицензии: его проверяет и сохраняет сеанс. Любой отказ — исключение с текстом
 * для строки состояния: нет адреса, неверный адрес, нет связи, текст сервера (`oshibka`, в переводе)
 * или код ответа.
 */
class DvizhokSoedineniya(private val serverUrl: () -> String = ServerUrls::serverUrl) : LicenseActivator {

    override fun aktivirovat(klyuch: String, serijnikHash: String, model: String): String {
        // Only an IOException from the request turns into the no-connection message. Errors raised
        // by post itself, such as a missing or malformed address, pass through unchanged.
        val (code, answer) = try {
            post("/api/aktivaciya", "application/json", activationRequest(klyuch, serijnikHash, model))
        } catch (e: IOException) {
            error(Strings.get("нет связи с сервером лицензий: для привязки нужен интернет один раз"))
        }
        if (code == HttpURLConnection.HTTP_OK) return answer
        // The server's reason goes through Strings.get, so a known text is translated. Without a
        // reason, a 403 answer gives a message containing 403.
        error(errorMessage(answer)?.let { Strings.get(it) } ?: Strings.format("сервер лицензий ответил %s", code))
    }

    /** Таблица параметров неизвестной модели разработчику: `POST <адрес>/api/parametry`; отказ — исключение. */
    fun otpravitParametry(tablica: String) {
        // Unlike activation, an IOException here is not caught and reaches the caller.
        val (code, answer) = post("/api/parametry", "text/tab-separated-values", tablica)
        if (code != HttpURLConnection.HTTP_OK) {
            error(errorMessage(answer)?.let { Strings.get(it) } ?: Strings.format("сервер ответил %s", code))
        }
    }

    // Код ответа и его текст (при отказе — из потока ошибок); нет связи — IOException.
    private fun post(path: String, type: String, body: String): Pair<Int, String> {
        // Trailing slashes are dropped, so a base ending in / does not produce a double slash
        // before the path.
        val base = serverUrl().trim().trimEnd('/')
        if (base.isEmpty()) error(Strings.get("сервер лицензий пока не подключён: возьми файл лицензии у продавца и загрузи его"))
        // URI.create throws on malformed text, and runCatching turns that into null.
        val uri = runCatching { URI.create(base + path) }.getOrNull()
        // Only http and https addresses that have a host are accepted.
        if (uri == null || (uri.scheme != "https" && uri.scheme != "http") || uri.host == null) {
            error(Strings.format("неверный адрес сервера лицензий: %s", base))
        }
        val conn = uri.toURL().openConnection() as HttpURLConnection
        try {
            // Connecting waits up to 10 s and each read up to 15 s. A timeout throws
            // SocketTimeoutException, which is an IOException.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "$type; charset=utf-8")
            // The body is written as UTF-8, matching the charset declared in Content-Type. The
            // stream is closed before the response code is requested.
            conn.outputStream.use { it.write(body.encodeToByteArray()) }
            val code = conn.responseCode
            // A refusal carries its reason in the error stream.
            val stream = if (code == HttpURLConnection.HTTP_OK) conn.inputStream else conn.errorStream
            // At most MAX_ANSWER bytes are read, and a missing stream gives an empty string.
            return code to (stream?.use { UpdateUtils.readAtMost(it, MAX_ANSWER).decodeToString() } ?: "")
        } finally {
            // disconnect runs whether reading succeeds or throws.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * Caps the answer text at 64 KiB.
         */
        private const val MAX_ANSWER = 64 * 1024

        /** Тело запроса активации: `{"klyuch", "serijnik_hash", "model"}`, строки экранированы. */
        fun activationRequest(key: String, serialHash: String, model: String): String =
            buildJsonObject {
                // buildJsonObject escapes quotes and control characters in the values, so any key
                // text yields valid JSON.
                put("klyuch", key)
                put("serijnik_hash", serialHash)
                put("model", model)
            }.toString()

        /** Причина отказа из ответа `{"oshibka": "…"}`; null — ответ не JSON или причины в нём нет. */
        fun errorMessage(body: String): String? {
            // Non-JSON text, a JSON array or a missing field all give null rather than throwing.
            val field = runCatching { (Json.parseToJsonElement(body) as? JsonObject)?.get("oshibka") }.getOrNull()
            // Only a non-blank string counts; a number, boolean or JSON null is ignored.
            return (field as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
        }
    }
}
