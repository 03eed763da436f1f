/*
 * Runs UpdateChecker against a local HttpServer whose pages map holds the text each path returns.
 * Manifests are signed with an Ed25519 key pair made for each test instance. serve signs a payload
 * and wraps it as dannye plus a hex podpis; passing a different signed text makes the signature
 * disagree with the data. check asks for the manifest against version 1.2.0 and returns the
 * UpdateCheckResult. It uses either a registry holding the test key under t1 or the checker's
 * default registry.
 */
package ru.valnodex.dron.okno

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonPrimitive
import ru.valnodex.dron.KeyRegistry

/** Проверка обновлений против манифестов, которые отдаёт сервер на этой машине. */
class UpdateCheckTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    // The last 32 bytes of the X.509 form are the raw public key.
    private val keys = KeyRegistry(mapOf("t1" to pair.public.encoded.takeLast(32).toByteArray()))
    private val pages = mutableMapOf<String, String>()
    /**
     * Port 0 gives a free port; a path missing from pages is answered 404 with no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path]?.encodeToByteArray()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    /**
     * kid t1 is the id the test registry holds; only versiya changes between tests.
     */
    private fun payload(version: String) =
        """{"v":1,"kid":"t1","product":"skytune-update","versiya":"$version","chto_novogo":"быстрее",""" +
            """"fajly":{"windows":{"adres":"https://127.0.0.1/SkyTune.msi","sha256":"${"ab".repeat(32)}","razmer":1000}}}"""

    private fun serve(path: String, data: String, signed: String = data): String {
        // The signature covers the UTF-8 bytes of the payload string itself, not the JSON that
        // wraps it.
        val signer = Signature.getInstance("Ed25519").apply { initSign(pair.private); update(signed.encodeToByteArray()) }
        val signature = signer.sign().joinToString("") { "%02x".format(it) }
        // JsonPrimitive quotes and escapes the payload, so it sits in dannye as a JSON string.
        pages[path] = """{"dannye":${JsonPrimitive(data)},"podpis":"$signature"}"""
        return "http://127.0.0.1:${server.address.port}$path"
    }

    private fun check(url: String, registry: KeyRegistry? = keys): UpdateCheckResult {
        // Without a registry the constructor's default key source is used.
        val checker = if (registry != null) UpdateChecker(registry) { url } else UpdateChecker(urlProvider = { url })
        return checker.fetchManifest("1.2.0")
    }

    @Test
    fun `a newer signed version is offered with its installer`() {
        // 1.10.0 only counts as newer than 1.2.0 if versions compare number by number, not as
        // text.
        val state = check(serve("/novaya.json", payload("1.10.0")))
        val update = (state as UpdateCheckResult.UpdateAvailable).update
        assertEquals("1.10.0", update.version)
        assertEquals(1000L, update.getFile("windows")!!.size)
    }

    @Test
    fun `the same or an older version is up to date`() {
        // 1.2 against 1.2.0 is not newer, and neither is 1.1.9.
        assertEquals(UpdateCheckResult.Fresh, check(serve("/ta-zhe.json", payload("1.2"))))
        assertEquals(UpdateCheckResult.Fresh, check(serve("/staraya.json", payload("1.1.9"))))
    }

    @Test
    fun `a key the program does not know is refused`() {
        // The default key source is the program's own update-key registry, which has no "t1".
        val state = check(serve("/chuzhoj.json", payload("9.0.0")), registry = null)
        assertEquals(
            UpdateCheckResult.ErrorState(Strings["обновление подписано ключом, которого эта версия не знает: скачайте свежую версию на сайте"]),
            state,
        )
    }

    @Test
    fun `a manifest changed after signing is refused`() {
        // The signed text says 1.0.0 while the served data says 9.0.0.
        val state = check(serve("/podmena.json", payload("9.0.0"), signed = payload("1.0.0")))
        assertEquals(UpdateCheckResult.ErrorState(Strings["подпись манифеста обновлений не сходится: обновление не предлагается"]), state)
    }

    @Test
    fun `server errors and unsigned files are reported, not offered`() {
        val base = "http://127.0.0.1:${server.address.port}"
        assertEquals(UpdateCheckResult.ErrorState(Strings.format("сайт обновлений ответил %d", 404)), check("$base/net.json"))
        pages["/musor.json"] = "не манифест"
        // A page that is not JSON at all gets the unreadable-or-unsigned error.
        assertEquals(UpdateCheckResult.ErrorState(Strings["манифест обновлений не читается или не подписан"]), check("$base/musor.json"))
        // A blank URL means no update source is set, which gives NotConfigured rather than an
        // error.
        assertEquals(UpdateCheckResult.NotConfigured, check("  "))
    }
}
