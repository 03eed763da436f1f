/*
 * Builds the support report from a session over MemoryStorage, first with no drone, then with the
 * demo drone connected through applyKey. The report is matched by its Russian headings and labels,
 * so a change of wording there must be mirrored here. waitIdle gives the session ten seconds and
 * then fails through the assertion rather than inside the loop.
 */
package ru.valnodex.dron.okno

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ru.valnodex.dron.MemoryStorage

/** The support report that About's "Сохранить отчёт" writes, built from the session as main builds it. */
class SupportReportTest {
    private val storage = MemoryStorage()
    private val session = newSession(storage)

    private fun waitIdle() {
        val until = System.currentTimeMillis() + 10_000
        while (session.isBusy && System.currentTimeMillis() < until) Thread.sleep(10)
        assertFalse(session.isBusy)
    }

    @Test
    fun `without a drone the report gives version, system, time, licence and the log tail`() {
        repeat(3) { session.journal.append("Действие $it", "дрон", "подробности", emptyList()) }
        // Version, system and time come from the caller, not from buildReport itself; logLines
        // limits the log tail.
        val report = session.buildReport("1.2.3", "Linux 6 (amd64)", "2025-01-02 03:04:05", logLines = 2)
        assertContains(report, "Версия: 1.2.3")
        assertContains(report, "Система: Linux 6 (amd64)")
        assertContains(report, "Создан: 2025-01-02 03:04:05")
        assertContains(report, "== Дрон\nне подключён")
        assertContains(report, "Лицензий на этом устройстве: нет")
        // Only the last two of the three log rows.
        assertContains(report, "== Журнал (последние 2 строк из 3)")
        assertFalse("Действие 0" in report)
        assertTrue("Действие 1" in report && "Действие 2" in report)
    }

    @Test
    fun `with a drone the report names it, masks its serial and keeps the status line`() {
        val model = session.catalog.models.first()
        session.applyKey(model.kod)
        waitIdle()
        val serial = session.device?.serialNumber
        // The check below that the full serial is absent needs a serial longer than 8 characters.
        assertTrue(serial != null && serial.length > 8, "demo drone serial: $serial")
        // A notify with error = true appears in the status section with the ОШИБКА prefix.
        session.notify("запись не дошла", error = true)
        val report = session.buildReport("1.2.3", "Linux", "сейчас")
        assertContains(report, "Модель: ${model.nazvanie} (${model.kod})")
        assertContains(report, "Серийный номер: ${DroneTexts.abbreviate(serial)}")
        assertFalse(serial in report, "the full serial must not be in the report")
        assertContains(report, "Канал: демо-дрон")
        // One Таблица line per device table, each with its crc in hex and its parameter count.
        assertEquals(session.device!!.tables.size, Regex("Таблица \\d+: crc [0-9a-f]+, параметров \\d+").findAll(report).count())
        assertContains(report, "== Последнее в строке состояния\nОШИБКА: запись не дошла")
        // The connection is in the log, and the log is in the report.
        assertContains(report, session.journal.getLines().last())
    }
}
