/*
 * Checks the catalogue shipped with the program, as CatalogData.loadDefault reads it. It covers
 * identifying a model from per-table fingerprints, model detection by display name, and lookup in
 * the codes table. It also checks how shipped profiles fit particular models, and how parameter
 * texts, search and profile names follow the current language. The tests switch LanguageManager to
 * English, so the after-test hook resets it to Russian. Without that reset, a test run later would
 * see English texts.
 */
package ru.valnodex.dron.okno

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import ru.valnodex.dron.FitResult
import ru.valnodex.dron.Fingerprint
import ru.valnodex.dron.VerificationStatus
import ru.valnodex.dron.checkProfile
import ru.valnodex.dron.findModel

class CatalogTest {
    private val catalog = CatalogData.loadDefault()

    @AfterTest
    fun russian() {
        // Runs after every test, so a test that changed the language cannot change the
        // expectations of the next one.
        LanguageManager.saveLanguage(Language.RU, null)
    }

    @Test
    fun `the shipped catalogue loads and identifies a drone by its table fingerprints`() {
        val mini2 = catalog.models.first { it.kod == "mini-2" }
        // Every model has its own fingerprints, one per table, counting that table's rows.
        val prints = catalog.models.flatMap { it.prints }
        // A set drops duplicates, so equal sizes mean no two fingerprint pairs are equal across
        // all models.
        assertEquals(prints.size, prints.toSet().size)
        for (model in catalog.models) {
            // The index into prints is the table number. The second element of each pair must
            // equal the number of that table's parameters.
            model.prints.forEachIndexed { table, (_, count) ->
                assertEquals(count, model.tablica.params.count { it.table == table }, model.kod)
            }
        }
        // Table 1's pair for mini-2. The CRC part is nullable, so the assertion relies on it being
        // present for this model.
        val (crc, count) = mini2.prints[1]
        // A CRC and row count, together with the table number, are enough for findModel to pick
        // mini-2 out of all models.
        assertEquals(mini2, findModel(catalog.models, Fingerprint(1, crc!!, count)))
        // The display name leads to the model's picture.
        assertEquals("mini-2", ModelDetector.detectModel(mini2.nazvanie))
        // Every model's display name must lead back to its own code, not just the one checked
        // above.
        assertTrue(catalog.models.all { ModelDetector.detectModel(it.nazvanie) == it.kod })
        // The models and the codes table must name the same set of codes.
        assertEquals(catalog.models.map { it.kod }.toSet(), catalog.codes.map { it.kod }.toSet())
        // The upper-case code still finds the entry.
        assertNotNull(catalog.findCode("MINI-2"))
        // The factory value stored in the catalogue for mini-2's rth_height is 30.0.
        assertEquals(30.0, mini2.tablica.findParameter("rth_height")!!.factoryValue)
    }

    @Test
    fun `shipped profiles are verified, unverified, and one a model does not fit`() {
        // getValue throws when a file name is missing, so a renamed shipped profile fails here,
        // not with a null.
        val byFile = catalog.profiles.associateBy { it.fileName }
        val mini2 = catalog.models.first { it.kod == "mini-2" }.tablica
        val air2s = catalog.models.first { it.kod == "air-2s" }.tablica
        assertEquals(VerificationStatus.PROVEREN, byFile.getValue("vysota.yml").check)
        assertEquals(VerificationStatus.NE_PROVEREN, byFile.getValue("bystryj-spusk.yml").check)
        // Every shipped profile except sport-plus must fit mini-2.
        for (profile in catalog.profiles.filter { it.fileName != "sport-plus.yml" }) {
            assertEquals(FitResult.PODHODIT, checkProfile(profile, mini2).state, profile.fileName)
        }
        assertEquals(FitResult.NE_PODHODIT, checkProfile(byFile.getValue("sport-plus.yml"), mini2).state)
        // Whether a profile fits depends on the model's table: sport-plus fails mini-2 but fits
        // air-2s.
        assertEquals(FitResult.PODHODIT, checkProfile(byFile.getValue("sport-plus.yml"), air2s).state)
        // The fit text comes from the Strings table, so it follows the current language.
        assertEquals(Strings["подходит"], DroneTexts.describeFit(checkProfile(byFile.getValue("vysota.yml"), mini2)))
    }

    @Test
    fun `parameter names, descriptions and search follow the language`() {
        // Full names end in "|" followed by the short name, which is what the later checks cut off
        // with substringAfterLast.
        val height = "g_config.flying_limit.max_height_0|max_height"
        val params = catalog.models.first { it.kod == "mini-2" }.tablica.params
        LanguageManager.saveLanguage(Language.RU, null)
        assertEquals("Максимальная высота полёта, м", ParamTranslations.describeParameter(catalog, height).nazvanie)
        // Only the two height parameters match the Russian query, and the order is part of the
        // check: rth_height, which is in the given set, comes first.
        val found = ParamTranslations.filterParams(catalog, params, "высота", setOf("g_config.go_home.go_home_height_0|rth_height"), false)
        assertEquals(listOf("rth_height", "max_height"), found.map { it.fullName.substringAfterLast('|') })
        assertEquals("Высота без ограничений", ParamTranslations.profileName(catalog, catalog.profiles.first { it.fileName == "vysota.yml" }))

        LanguageManager.saveLanguage(Language.EN, null)
        val en = ParamTranslations.describeParameter(catalog, height)
        assertEquals("Maximum flight altitude, m", en.nazvanie)
        // nazvanieRu keeps the Russian text after the switch to English.
        assertEquals("Максимальная высота полёта, м", en.nazvanieRu)
        // Only a Russian description exists for the descent speed.
        assertTrue(ParamTranslations.describeParameter(catalog, "descent_speed").tolkoPoRusski)
        assertEquals("Altitude without limits", ParamTranslations.profileName(catalog, catalog.profiles.first { it.fileName == "vysota.yml" }))
        // The English query matches only max_height, and the empty set adds nothing.
        assertEquals(listOf("max_height"), ParamTranslations.filterParams(catalog, params, "maximum altitude", emptySet(), false).map { it.fullName.substringAfterLast('|') })
    }
}
