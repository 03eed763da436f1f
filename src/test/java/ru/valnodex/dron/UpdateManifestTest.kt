/*
 * Checks that UpdateManifestParser accepts only update manifests signed by a key in the given
 * KeyRegistry. Each test signs a manifest with a fresh Ed25519 pair, whose raw public key is
 * registered under the kid "t1". The data builder fills in a valid manifest that each case alters
 * in one field. sign wraps that text in the signed envelope the parser reads. Results are compared
 * against the ManifestCheckResult cases: Verno, PodpisNeVerna, NeizvestnyKlyuch and NeManifest.
 */
package ru.valnodex.dron

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Manifests signed by a test update key (update keys, unlike licence keys, are the project's own). */
class UpdateManifestTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The X.509 encoding of an Ed25519 public key ends with the 32 raw key bytes, which is the
     * form KeyRegistry is given here.
     */
    private val registry = KeyRegistry(mapOf("t1" to pair.public.encoded.takeLast(32).toByteArray()))
    private val sha = "AB".repeat(32)

    private fun sign(data: String, key: PrivateKey = pair.private): String {
        val signature = Signature.getInstance("Ed25519").apply { initSign(key); update(data.encodeToByteArray()) }.sign()
        // JsonPrimitive escapes the manifest text into a JSON string. The signature covers the
        // UTF-8 bytes of exactly that text and is written as lowercase hex, two digits per byte.
        return """{"dannye":${JsonPrimitive(data)},"podpis":"${signature.joinToString("") { "%02x".format(it) }}"}"""
    }

    private fun data(
        version: String = "2.1.0",
        files: String = """{"windows":{"adres":"https://127.0.0.1/fajly/a.msi","sha256":"$sha","razmer":1234}}""",
        product: String = "skytune-update",
        kid: String = "t1",
    ) = """{"v":1,"kid":"$kid","product":"$product","versiya":"$version","chto_novogo":"исправления","fajly":$files}"""

    @Test
    fun `a signed manifest gives the update and its file per platform`() {
        val result = UpdateManifestParser.parseUpdate(sign(data()), registry)
        val update = assertIs<ManifestCheckResult.Verno>(result).obnovlenie
        assertEquals("2.1.0", update.version)
        assertEquals("исправления", update.changelog)
        // The hash is given in upper case and expected in lower case, so "AB" repeated 32 times
        // comes back as "ab" repeated 32 times.
        assertEquals(UpdateFile("https://127.0.0.1/fajly/a.msi", sha.lowercase(), 1234), update.getFile("windows"))
        // A platform absent from the files object gives null rather than a failure.
        assertNull(update.getFile("linux"))
    }

    @Test
    fun `manifests that are changed, signed by another key or by an unknown one are refused`() {
        val signed = sign(data())
        // The version sits inside the signed string, so editing it keeps the envelope well formed
        // but breaks the signature.
        val changed = signed.replace("2.1.0", "9.9.9")
        assertEquals(ManifestCheckResult.PodpisNeVerna, UpdateManifestParser.parseUpdate(changed, registry))
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        assertEquals(ManifestCheckResult.PodpisNeVerna, UpdateManifestParser.parseUpdate(sign(data(), otherKey), registry))
        // A kid missing from the registry is reported by name, before any signature check can
        // fail.
        assertEquals(ManifestCheckResult.NeizvestnyKlyuch("t2"), UpdateManifestParser.parseUpdate(sign(data(kid = "t2")), registry))
        // The licence keys never vouch for an update, and the update registry holds none of them.
        assertEquals(ManifestCheckResult.NeizvestnyKlyuch("t1"), UpdateManifestParser.parseUpdate(signed, KeyRegistry.instance))
        // The update keys must exist, share no value with the publicKeys map, and each be 32 bytes
        // as the provider returns it.
        assertTrue(UpdateKeys.keys().isNotEmpty())
        assertTrue(UpdateKeys.keys().values.none { it in publicKeys.values })
        assertTrue(UpdateKeys.keys().keys.all { UpdateKeys.provider().getKey(it)?.size == 32 })
    }

    @Test
    fun `signed manifests with bad contents are not manifests`() {
        // Builds a files object with a single platform "w", so each case can spoil just one of
        // address, hash or size.
        val file = { adres: String, sha256: String, razmer: String -> """{"w":{"adres":"$adres","sha256":"$sha256","razmer":$razmer}}""" }
        for (bad in listOf(
            data(product = "skytune"),
            data(version = "v2"),
            data(version = "1.2.3.4.5"),
            data(files = "{}"),
            data(files = file("ftp://h/a", sha, "1")),
            data(files = file("https://h/a", "12", "1")),
            data(files = file("https://h/a", sha, "0")),
            data(files = file("https://h/a", sha, "\"5\"")),
            data(files = file("https://h/a", sha, "629145601")),
            data().replace("\"v\":1", "\"v\":\"1\""),
        )) {
            // The bad manifest is passed as the assertion message, so a failure shows which case
            // was accepted.
            assertEquals(ManifestCheckResult.NeManifest, UpdateManifestParser.parseUpdate(sign(bad), registry), bad)
        }
        // Text without the envelope fields is refused as not a manifest, before any key lookup.
        assertEquals(ManifestCheckResult.NeManifest, UpdateManifestParser.parseUpdate("{}", registry))
    }
}
