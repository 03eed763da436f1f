package ru.valnodex.dron.okno

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import ru.valnodex.dron.KeyRegistry
import ru.valnodex.dron.UpdateFile

/**
 * Download and install of an offered update, the way the program joins them: UpdateController over
 * UpdateChecker (a manifest signed by a test update key) and UpdateDownloader, against a local
 * server. The transfer runs over plain http (the downloader's https rule is tested on its own).
 */
class UpdateDownloadTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val registry = KeyRegistry(mapOf("t1" to pair.public.encoded.takeLast(32).toByteArray()))
    private val installer = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val requests = AtomicInteger()
    private val dir: File = Files.createTempDirectory("skytune-obnovleniya").toFile()

    /** What the server sends as the installer (the manifest always promises [installer]). */
    private var served: ByteArray = installer
    private var contentLength: Boolean = true

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/manifest.json") { ex ->
            val body = manifest().encodeToByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        createContext("/fajly/") { ex ->
            requests.incrementAndGet()
            ex.sendResponseHeaders(200, if (contentLength) served.size.toLong() else 0L)
            ex.responseBody.use { it.write(served) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun manifest(): String {
        val sha = hex(MessageDigest.getInstance("SHA-256").digest(installer))
        val data = """{"v":1,"kid":"t1","product":"skytune-update","versiya":"2.0.0","chto_novogo":"новое",""" +
            """"fajly":{"windows":{"adres":"$base/fajly/SkyTune.msi","sha256":"$sha","razmer":${installer.size}}}}"""
        val signature = Signature.getInstance("Ed25519").apply { initSign(pair.private); update(data.encodeToByteArray()) }.sign()
        return """{"dannye":${JsonPrimitive(data)},"podpis":"${hex(signature)}"}"""
    }

    /** The controller as createUpdater builds it, with blocking work run in place. */
    private fun controller() = UpdateController(
        source = UpdateChecker(registry) { "$base/manifest.json" },
        downloader = UpdateDownloader(tolkoHttps = false),
        updatesDir = dir,
        platform = "windows",
        currentVersion = { "1.0.0" },
        runner = { it() },
    )

    private fun downloaded(): Pair<UpdateController, File> {
        val c = controller()
        c.startCheck()
        assertIs<UpdateState.Available>(c.state)
        c.startDownload()
        return c to assertIs<UpdateState.Downloaded>(c.state).file
    }

    @Test
    fun `an offered update downloads, passes its checks and goes to the installer`() {
        val (c, file) = downloaded()
        assertEquals("SkyTune-2.0.0.msi", file.name)
        assertTrue(installer.contentEquals(file.readBytes()))
        assertEquals(listOf(file.name), dir.list()!!.toList())
        var launched: File? = null
        assertTrue(c.tryInstall { launched = it })
        assertEquals(file, launched)
        assertIs<UpdateState.Downloaded>(c.state)
    }

    @Test
    fun `a body of the wrong size or with another hash is refused and leaves no file`() {
        fun refused(body: ByteArray, sendLength: Boolean, message: String) {
            served = body
            contentLength = sendLength
            val c = controller()
            c.startCheck()
            c.startDownload()
            val error = assertIs<UpdateState.Error>(c.state)
            assertEquals(message, error.reason)
            // The release stays, so "Скачать ещё раз" can retry.
            assertEquals("2.0.0", error.update?.version)
            assertEquals(emptyList(), dir.list()!!.toList())
        }
        val longer = installer + byteArrayOf(1)
        refused(longer, true, Strings.get("размер файла на сайте не совпадает с обещанным: скачивать не будем"))
        refused(longer, false, Strings.get("файл на сайте больше обещанного: скачивать не будем"))
        refused(installer.copyOf(1000), false, Strings.format("файл скачан не полностью (%d из %d байт): повторите", 1000, installer.size))
        val changed = installer.copyOf().also { it[150_000] = (it[150_000] + 1).toByte() }
        refused(changed, true, Strings.get("контрольная сумма не совпала: файл повреждён или подменён, запускать его нельзя"))
    }

    @Test
    fun `an installer changed after the download is deleted instead of run`() {
        val (c, file) = downloaded()
        file.writeBytes(installer.copyOf().also { it[0] = 42 })
        var launched = false
        assertFalse(c.tryInstall { launched = true })
        assertFalse(launched)
        assertFalse(file.exists())
        assertEquals(
            Strings.get("файл изменился после скачивания и не прошёл проверку: скачайте его заново"),
            assertIs<UpdateState.Error>(c.state).reason,
        )
    }

    @Test
    fun `a failed launch shows why`() {
        val (c, _) = downloaded()
        assertFalse(c.tryInstall { throw IllegalStateException("нет msiexec") })
        assertEquals("нет msiexec", assertIs<UpdateState.Error>(c.state).reason)
    }

    @Test
    fun `the program's downloader takes https only and stops when cancelled`() {
        val sha = hex(MessageDigest.getInstance("SHA-256").digest(installer))
        val plain = UpdateFile("$base/fajly/SkyTune.msi", sha, installer.size.toLong())
        val refused = runCatching { UpdateDownloader().download(plain, "a.msi", dir, {}, { false }) }.exceptionOrNull()
        assertEquals(Strings.get("ссылка на установщик не https: скачивать не будем"), assertIs<AppException>(refused).message)
        assertEquals(0, requests.get())

        var progress = 0L
        val cancelled = runCatching {
            UpdateDownloader(tolkoHttps = false).download(plain, "a.msi", dir, { progress = it }, { progress > 0 })
        }.exceptionOrNull()
        assertEquals(Strings.get("скачивание отменено"), assertIs<AppException>(cancelled).message)
        assertTrue(progress in 1 until installer.size)
        assertEquals(emptyList(), dir.list()!!.toList())
    }
}
