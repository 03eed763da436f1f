/*
 * Tests the refusal paths of licence handling: parsing the signed envelope, looking up a key by
 * kid, checking the signature, matching the licence's serial hash with the connected drone, and
 * the licence store. A helper builds a payload JSON and wraps it, as a string, in an envelope next
 * to a hex signature.
 */
package ru.valnodex.dron

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Only refusals: no licence is made here, and the two licence keys stay the only ones. */
class LicenseTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 hex digest, used as the serial hash.
     */
    private val hash = "ab".repeat(32)

    private fun payload(kid: String, v: String = "2") =
        """{"v":$v,"kid":"$kid","product":"skytune","license_id":"${"0".repeat(32)}","serijnik_hash":"$hash","model":"mini-2"}"""

    /**
     * JsonPrimitive quotes and escapes the payload, so it sits in dannye as a string; the default
     * signature is 64 zero bytes.
     */
    private fun envelope(data: String, signatureHex: String = "00".repeat(64)): String =
        """{"dannye":${kotlinx.serialization.json.JsonPrimitive(data)},"podpis":"$signatureHex"}"""

    private fun parse(text: String, expected: String? = null) =
        LicenseParser.parseResponse(licenseJson = text, keySource = KeyRegistry.instance, expectedSerialHash = expected)

    @Test
    fun `broken envelopes are refused as damaged`() {
        // Each text is damaged in a different way: not JSON, no fields, no signature, a non-hex
        // signature, version 1, version as a string, and data that is an array.
        for (text in listOf(
            "не JSON",
            "{}",
            """{"dannye":"{}"}""",
            envelope(payload("k1"), signatureHex = "zz".repeat(64)),
            envelope(payload("k1", v = "1")),
            envelope(payload("k1", v = "\"2\"")),
            envelope("[1,2]"),
        )) {
            assertEquals(LicenseCheckResult.Bitaya, parse(text), text)
        }
    }

    @Test
    fun `an unknown key id and a bad signature are refused`() {
        assertEquals(LicenseCheckResult.NeizvestnyKlyuch("k9"), parse(envelope(payload("k9"))))
        // For both real keys, a zero signature and a 63-byte one are refused the same way, even
        // with the right serial hash.
        for (kid in publicKeys.keys) {
            assertEquals(LicenseCheckResult.PodpisNeVerna, parse(envelope(payload(kid)), expected = hash))
            assertEquals(LicenseCheckResult.PodpisNeVerna, parse(envelope(payload(kid), signatureHex = "01".repeat(63)), expected = hash))
        }
        assertEquals(setOf("k1", "k2"), publicKeys.keys)
    }

    @Test
    fun `behind the signature check the licence is compared with the connected drone`() {
        val license = License(licenseId = "0".repeat(32), kid = "k1", serijnikHash = hash, model = "mini-2", vydana = "")
        assertIs<LicenseCheckResult.ChuzhojDron>(LicenseParser.checkDevice(license, "cd".repeat(32)))
        // The serial hash is compared as given (not hashed again), whatever its case.
        assertIs<LicenseCheckResult.Verna>(LicenseParser.checkDevice(license, hash.uppercase()))
    }

    @Test
    fun `the licence store keeps nothing refused and re-verifies what it finds`() {
        val storage = MemoryStorage()
        val manager = LicenseManager(storage)
        val forged = envelope(payload("k1"))

        // activate writes nothing when the check fails.
        assertEquals(LicenseCheckResult.PodpisNeVerna, manager.activate(forged))
        assertTrue(storage.files.isEmpty())
        assertNull(manager.loadLicense(hash))

        // A file put there by hand is found under the drone's hash and still refused.
        storage.writeFile("licenzii/$hash.json", forged)
        // The file is named with the lowercase hash, yet the uppercase lookup reaches it and
        // checks the signature again.
        assertEquals(LicenseCheckResult.PodpisNeVerna, manager.loadLicense(hash.uppercase()))
        assertFalse(manager.hasValidLicense())
    }

    @Test
    fun `a key of the wrong shape is refused before it is sent`() {
        // Cyrillic look-alikes become Latin, separators go, 20 characters are grouped by five.
        assertEquals("ABCDE-12345-FGHKM-67890", normalizeSerial("аbcde 12345 fghкм_67890"))
        // Nineteen and 21 characters are both refused; exactly 20 are needed.
        assertNull(normalizeSerial("ABCDE-12345-FGHIJ-6789"))
        assertNull(normalizeSerial("ABCDE-12345-FGHIJ-678901"))
        // The names the store gives files cannot leave its folder.
        assertEquals(hash, safeFileName(hash))
        // Slashes become underscores, so the dots alone cannot climb out of the folder.
        assertEquals("_.._x", safeFileName("/../x"))
        // The well-known SHA-256 digest of abc, which checks that the hex is lowercase and full
        // length.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256Hex("abc"))
    }
}
