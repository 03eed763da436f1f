/*
 * Runs the start-up self-check into a report in a temp folder, then probes IntegrityChecker with
 * and without the jpackage.app-path system property. That property is what makes the start count
 * as packaged. It is therefore always cleared in finally, or later checks in the same JVM would
 * see a packaged start.
 */
package ru.valnodex.dron.okno

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** What main runs before any window: the self-check and the integrity check of a packaged start. */
class StartChecksTest {
    @Test
    fun `the self-check of this build passes and writes its report`() {
        val report = File(createTempDirectory("samoproverka").toFile(), "report.txt")
        assertEquals(0, runSelfCheck(report.path))
        val lines = report.readLines().filter { it.isNotBlank() }
        // Every line except the last must start with ok; the last line is not checked.
        assertTrue(lines.dropLast(1).all { it.startsWith("ok") }, lines.toString())
    }

    @Test
    fun `a packaged start without its launcher or with another jar is refused, an unpackaged one passes`() {
        assertTrue(IntegrityChecker.check().ok)
        val bin = createTempDirectory("jpackage").toFile()
        try {
            System.setProperty("jpackage.app-path", File(bin, "SkyTune").path)
            // The property points at a launcher file that has not been created yet, so only the
            // missing executable is reported.
            assertEquals(listOf("missing_app_executable"), IntegrityChecker.check().problems)

            File(bin, "SkyTune").writeText("launcher")
            File(bin, "app").mkdirs()
            File(bin, "app/integrity.sha256").writeText("00".repeat(32))
            val result = IntegrityChecker.check()
            assertFalse(result.ok)
            assertEquals(listOf("jar_hash_mismatch"), result.problems)
        } finally {
            System.clearProperty("jpackage.app-path")
        }
    }
}
