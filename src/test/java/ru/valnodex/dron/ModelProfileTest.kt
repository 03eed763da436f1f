/*
 * Tests the model table and profile formats and the logic built on them. A tab-separated model
 * text gives a code, a name, an address, table fingerprints and parameter rows. Models are matched
 * to a drone by fingerprint, and parameters are found by name. A YAML-like profile lists target
 * settings, which are checked against the model's parameters and turned into before-and-after
 * steps from the drone's current values.
 */
package ru.valnodex.dron

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ModelProfileTest {
    /**
     * A # directly followed by a key and a tab holds model data, while '# ' starts a comment. The
     * column header row is skipped. Each following row is table, index, type, factory value, min,
     * max and full name.
     */
    private val modelText = """
        #kod	mini-2
        #nazvanie	Mini 2
        #otpechatok	deadbeef	2
        #otpechatok	-	7
        #adres	0a
        # a comment
        tablica	indeks	tip	zavod	min	max	imya
        0	0	5	-10	-100	100	g_config_a|alt_a
        0	1	8	1	0.5	3	control_gain
    """.trimIndent()

    private val model = parseModel(modelText)

    /**
     * neobyazatelno lists settings that may be missing from the model; ne_umenshat lists settings
     * whose current value is never lowered.
     */
    private val profileText = """
        imya: "Высота \"макс\""
        opisanie: "Потолок и усиление"
        proverka: proveren
        nastrojki:
          alt_a: maksimum
          control_gain: 2.5
          fdi_off: 0
        neobyazatelno:
          - fdi_off
        ne_umenshat:
          - control_gain
    """.trimIndent()

    @Test
    fun `a model table is parsed and the drone is found by its table fingerprint`() {
        assertEquals("mini-2", model.kod)
        assertEquals("Mini 2", model.nazvanie)
        // The address 0a is hex, so 10.
        assertEquals(10, model.adresPoletnika)
        // A dash in place of a CRC is kept as null.
        assertEquals(listOf(0xDEADBEEFL to 2, null to 7), model.prints)
        assertEquals(ParamInfo(0, 0, 5, 2, -10.0, -100.0, 100.0, "g_config_a|alt_a"), model.tablica.params[0])
        // Type 8 gives a size of 4 bytes.
        assertEquals(4, model.tablica.params[1].size)

        val other = parseModel("#kod\tair-2\n#otpechatok\t1\t2\n")
        assertSame(model, findModel(listOf(other, model), Fingerprint(0, 0xDEADBEEFL, 2)))
        // "-" matches any CRC with the same count; a wrong CRC or count matches nothing.
        assertSame(model, findModel(listOf(other, model), Fingerprint(0, 12345, 7)))
        assertNull(findModel(listOf(other, model), Fingerprint(0, 0xDEADBEEFL, 3)))
        assertNull(findModel(listOf(other, model), Fingerprint(0, 5, 2)))
    }

    @Test
    fun `parameters are found by full name, then by any part of it`() {
        val index = model.tablica
        assertEquals("g_config_a|alt_a", index.findParameter("g_config_a|alt_a")?.fullName)
        assertEquals("g_config_a|alt_a", index.findParameter("alt_a")?.fullName)
        assertEquals("g_config_a|alt_a", index.findParameter("g_config_a")?.fullName)
        // Only whole |-separated parts match, so the prefix alt finds nothing.
        assertNull(index.findParameter("alt"))
    }

    @Test
    fun `model and code tables refuse what they cannot read`() {
        assertFailsWith<IllegalArgumentException> { parseModel("#nazvanie\tbez koda\n") }
        // mnogo in the factory column fails to parse as a number.
        assertFailsWith<NumberFormatException> { parseModel("#kod\tx\n0\t0\t5\tmnogo\t0\t1\tp\n") }
        // kuda is true for pult and false for dron; opros is true for da and null for ?; prosh is
        // read as hex, with - giving null. The # line and the header row are skipped.
        val keys = parseRemoteKeys("kod\tkuda\tnazvanie\topros\tprosh\n# c\nrc-n1\tpult\tRC-N1\tda\t1f\nmini\tdron\tMini\t?\t-\n")
        assertEquals(listOf(RemoteKey("rc-n1", true, "RC-N1", true, 0x1F), RemoteKey("mini", false, "Mini", null, null)), keys)
    }

    @Test
    fun `a profile is parsed, written back, checked and planned`() {
        val profile = parseProfile("vysota.yml", profileText)
        assertEquals("vysota.yml", profile.fileName)
        assertEquals("Высота \"макс\"", profile.name)
        assertEquals(VerificationStatus.PROVEREN, profile.check)
        assertEquals(listOf("alt_a" to Threshold.Maximum, "control_gain" to Threshold.Numeric(2.5), "fdi_off" to Threshold.Numeric(0.0)), profile.settings)
        // Writing the profile and parsing it again returns an equal profile, escaped quotes and
        // the order of settings included.
        assertEquals(profile, parseProfile("vysota.yml", writeProfile(profile)))

        // The optional fdi_off is absent from the model: the profile still fits.
        assertEquals(Applicability(FitResult.PODHODIT, emptyList()), checkProfile(profile, model.tablica))

        // Current values are keyed by full name. fdi_off is not in the model, so only two steps
        // come out.
        val steps = buildReport(profile, model.tablica, mapOf("g_config_a|alt_a" to 40.0, "control_gain" to 3.0))
        assertEquals(2, steps.size)
        val (height, gain) = steps
        // maksimum takes the parameter's max, 100.
        assertEquals(listOf(40.0, 100.0), listOf(height.before, height.after))
        assertTrue(height.changed)
        assertNull(height.skipReason)
        // control_gain may not go down: 3.0 stays, the step is marked and writes nothing.
        assertEquals("уже выше, не трогаю", gain.skipReason)
        assertEquals(false, gain.changed)
        // An unchanged value is no change either.
        assertEquals(false, buildReport(profile, model.tablica, mapOf("g_config_a|alt_a" to 100.0)).first().changed)
    }

    @Test
    fun `a profile that does not fit is reported and never planned`() {
        // control_gain 5 is above its max of 3, and alt_a is type 5, an integer, so 2.5 cannot be
        // written.
        val outOfRange = parseProfile("a.yml", "proverka: ne_proveren\nnastrojki:\n  control_gain: 5\n  alt_a: 2.5\n")
        val check = checkProfile(outOfRange, model.tablica)
        assertEquals(FitResult.VNE_PREDELOV, check.state)
        // Reasons follow the order of the settings in the profile.
        assertEquals(listOf("control_gain: 5 вне пределов 0.5…3", "alt_a: 2.5 — дробное для целого параметра"), check.reasons)
        // A profile that does not fit throws instead of giving steps.
        assertFailsWith<IllegalStateException> { buildReport(outOfRange, model.tablica, emptyMap()) }

        // A missing required parameter outranks range problems.
        val missing = parseProfile("b.yml", "proverka: proveren\nnastrojki:\n  control_gain: 5\n  nope: minimum\n")
        // Only the missing parameter is reported; control_gain's range problem is not listed.
        assertEquals(Applicability(FitResult.NE_PODHODIT, listOf("нет параметра nope")), checkProfile(missing, model.tablica))
    }

    @Test
    fun `malformed profiles are refused`() {
        val bad = listOf(
            "proverka: proveren\nnastrojki:\n  alt_a: vysoko\n",          // neither a number nor minimum/maksimum
            "nastrojki:\n  alt_a: 1\n",                                   // no proverka
            "proverka: proveren\n",                                       // no settings
            "proverka: proveren\nnastrojki:\n  alt_a: 1\nneobyazatelno:\n  - drugoe\n", // exception names no setting
            "- spisok\n",                                                 // not a map
        )
        for (text in bad) assertFailsWith<IllegalArgumentException>(text) { parseProfile("x.yml", text) }
    }
}
