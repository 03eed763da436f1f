/*
 * Exercises licence activation through Session and DvizhokSoedineniya, against a small HTTP server
 * on the loopback address. The first test goes from a wrongly shaped key, through a refused
 * request, to a rejected licence file. It reads what the server received and what Session shows.
 * The other tests call DvizhokSoedineniya directly. They check how the request body is built, how
 * the oshibka field is read, and which message each kind of failure gives.
 */
package ru.valnodex.dron.okno

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import ru.valnodex.dron.sha256Hex

/** Activation by key against a licence service on 127.0.0.1, and the licence file, through Session as main builds it. */
class LicenceActivationTest {
    /**
     * The status code and body the server returns for every request.
     */
    private class Answer(val code: Int, val body: String)

    /** A service on a free local port that answers every request with [answer] and keeps what it got. */
    private class Service(answer: Answer) : AutoCloseable {
        /**
         * Entries look like "METHOD path" paired with the request body. Handlers run on the
         * server's threads, so adding to the list is synchronized.
         */
        val received = mutableListOf<Pair<String, String>>()
        /**
         * Port 0 lets the system pick a free port, which url reads back after binding.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                synchronized(received) {
                    received += "${ex.requestMethod} ${ex.requestURI.path}" to ex.requestBody.readBytes().decodeToString()
                }
                val bytes = answer.body.encodeToByteArray()
                // HttpServer takes -1 as "no body", so an empty answer is sent without content.
                ex.sendResponseHeaders(answer.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
        /**
         * Stops at once, without waiting for exchanges in progress.
         */
        override fun close() = server.stop(0)
    }

    /**
     * Needs a flat JSON object: jsonPrimitive throws on nested values, so a malformed body fails
     * the test.
     */
    private fun fields(json: String): Map<String, String> =
        (Json.parseToJsonElement(json) as JsonObject).mapValues { it.value.jsonPrimitive.content }

    /**
     * Runs one activation with a fixed key, hash "ab" and model "Mini", and returns the message of
     * the IllegalStateException it has to throw.
     */
    private fun refusal(url: String): String =
        assertFailsWith<IllegalStateException> { DvizhokSoedineniya { url }.aktivirovat("AAAAA-BBBBB-CCCCC-DDDDD", "ab", "Mini") }.message!!

    @Test
    fun `a key goes to the service with the drone's serial hash and model, and its refusal is shown translated`() {
        val catalog = CatalogData.loadDefault()
        val s = newSession(catalog = catalog)
        fun await() = s.awaitIdle()
        val model = catalog.models.first()
        // A demo drone with serial SN0042; the serial's hash is what the request must carry later.
        s.addPort("ttyLIC0") { DemoDrone(DroneResponder(model, "SN0042")) }
        await()
        // No licence before any activation.
        assertEquals(DeviceStatus.Absent, s.licenseState)

        // Saved so that the finally block can put the language back even when an assertion fails.
        val before = LanguageManager.language
        LanguageManager.saveLanguage(Language.EN, null)
        try {
            // A 404 with a Russian oshibka text, which the session must show in English further
            // down.
            Service(Answer(404, """{"oshibka":"ключ не найден: проверь, что он введён без ошибок"}""")).use { service ->
                s.licenseActivator = DvizhokSoedineniya { service.url }
                // A key of the wrong shape is refused before anything is sent.
                s.storeLicenseKey("abcde-12345")
                await()
                assertTrue(s.statusIsError)
                // The wrong shape is caught locally, so the server saw no request.
                assertTrue(service.received.isEmpty())

                s.storeLicenseKey("abcde-12345-fghij-6789с") // Cyrillic «с» is read as the letter C
                await()
                // single() also asserts that exactly one request was made.
                val (request, body) = service.received.single()
                assertEquals("POST /api/aktivaciya", request)
                assertEquals(
                    mapOf("klyuch" to "ABCDE-12345-FGHIJ-6789C", "serijnik_hash" to sha256Hex("SN0042"), "model" to model.nazvanie),
                    fields(body),
                )
                assertTrue(s.statusIsError)
                // The refusal text from the server is shown translated into the current language.
                assertEquals("key not found: check that it was entered without mistakes", s.statusMessage)
            }
            // A licence file that is not signed by a known key is refused; nothing is stored.
            s.applyLicenseText("""{"dannye":"{\"v\":2,\"kid\":\"k1\",\"serijnik_hash\":\"${sha256Hex("SN0042")}\"}","podpis":"${"00".repeat(64)}"}""")
            await()
            assertTrue(s.statusIsError)
            // The full status message is passed as the failure text, so a mismatch shows what was
            // actually displayed.
            assertTrue(s.statusMessage.contains(Strings.get("Он повреждён или выдан другому дрону. Введи ключ заново или загрузи правильный файл.")), s.statusMessage)
        } finally {
            // Runs even when an assertion above fails, so other tests keep their language.
            LanguageManager.saveLanguage(before, null)
        }
        assertEquals(DeviceStatus.Absent, s.licenseState)
        // After every refusal, no licence was stored.
        assertFalse(s.licenses.hasValidLicense())
    }

    @Test
    fun `the request body escapes quotes, backslashes and control characters`() {
        // The model contains a quote, a backslash, guillemets, a newline and a tab, each of which
        // must survive JSON encoding.
        val model = "Mini \"2\" \\ «Про»\n\tконец"
        val body = DvizhokSoedineniya.activationRequest("AAAAA-BBBBB-CCCCC-DDDDD", "00ff", model)
        assertEquals(mapOf("klyuch" to "AAAAA-BBBBB-CCCCC-DDDDD", "serijnik_hash" to "00ff", "model" to model), fields(body))
        // The newline reaches the body only in escaped form, so the body stays on one line.
        assertFalse(body.contains('\n'))
    }

    @Test
    fun `the refusal reason is read only from a string oshibka field`() {
        // Other fields such as kod are ignored, and the reason is returned as is.
        assertEquals("ключ отозван: напиши в поддержку", DvizhokSoedineniya.errorMessage("""{"oshibka":"ключ отозван: напиши в поддержку","kod":7}"""))
        // Escaped quotes in the JSON string are decoded.
        assertEquals("a \"b\"", DvizhokSoedineniya.errorMessage("""{"oshibka":"a \"b\""}"""))
        // Empty text, HTML, an array, a different key, null, an object and blank text all give
        // null instead of a reason.
        for (body in listOf("", "<html>502</html>", """["oshibka"]""", """{"error":"x"}""", """{"oshibka":null}""", """{"oshibka":{"t":"x"}}""", """{"oshibka":" "}""")) {
            assertNull(DvizhokSoedineniya.errorMessage(body), body)
        }
    }

    @Test
    fun `each failed activation has its own text, and a 200 answer is handed on unchanged`() {
        Service(Answer(400, """{"oshibka":"ключ уже привязан к другому дрону"}""")).use {
            // The server's reason is passed through the Strings table.
            assertEquals(Strings.get("ключ уже привязан к другому дрону"), refusal(it.url))
        }
        Service(Answer(503, "<html>Service Unavailable</html>")).use {
            // A body that is not JSON falls back to a message with the status code. The trailing
            // slash on the address is accepted.
            assertEquals(Strings.format("сервер лицензий ответил %s", 503), refusal(it.url + "/"))
        }
        // Started and then closed at once, so its port refuses the connection and the
        // no-connection message is given.
        val stopped = Service(Answer(200, "")).apply { close() }
        assertEquals(Strings.get("нет связи с сервером лицензий: для привязки нужен интернет один раз"), refusal(stopped.url))
        for (bad in listOf("127.0.0.1:8787", "ftp://127.0.0.1", "http://", "http://a b")) {
            // Each malformed address appears in the message without its trailing slashes.
            assertEquals(Strings.format("неверный адрес сервера лицензий: %s", bad.trimEnd('/')), refusal(bad), bad)
        }
        // A blank address means there is no server, which has its own message, not an address
        // error.
        assertEquals(Strings.get("сервер лицензий пока не подключён: возьми файл лицензии у продавца и загрузи его"), refusal(" "))

        val envelope = """{"dannye":"{}","podpis":"00"}"""
        Service(Answer(200, envelope)).use {
            // A 200 body comes back exactly as received, without being parsed here.
            assertEquals(envelope, DvizhokSoedineniya { it.url }.aktivirovat("AAAAA-BBBBB-CCCCC-DDDDD", "ab", "Mini"))
        }
    }
}
