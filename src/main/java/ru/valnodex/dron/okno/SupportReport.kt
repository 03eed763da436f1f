/*
 * Builds a plain-text support report from a Session. It starts with a header of the passed time,
 * version and system. A drone section follows, or a single "не подключён" line when there is no
 * device. Then come the license status, the catalog values, the last status message and the
 * journal tail. The private extension properties at the end map the names the report uses onto the
 * session, device, fingerprint and model fields it reads.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.Fingerprint
import ru.valnodex.dron.Model

/**
 * Текстовый отчёт для поддержки: версия и система, подключённый дрон, лицензия,
 * значения из каталога, последнее сообщение строки состояния и хвост журнала.
 */
fun Session.buildReport(
    appVersion: String,
    osName: String,
    createdAt: String,
    logLines: Int = 200,
): String = buildString {
    val controller = this@buildReport
    appendLine("SkyTune — отчёт для поддержки")
    appendLine("Создан: $createdAt")
    appendLine("Версия: $appVersion")
    appendLine("Система: $osName")
    appendLine()
    appendLine("== Дрон")
    val drone = controller.drone
    if (drone == null) {
        appendLine("не подключён")
    } else {
        val model = controller.modelInfo
        appendLine(
            "Модель: ${model?.name ?: "не опознана"}" +
                (if (model != null) " (${model.code})" else ""),
        )
        val serial = drone.serial
        appendLine(
            "Серийный номер: " +
                (serial?.let { DroneTexts.abbreviate(it) } ?: "не отдал"),
        )
        // A demo session prints a fixed label instead of the channel text.
        appendLine("Канал: ${if (controller.isDemo) "демо-дрон" else controller.statusText}")
        // The address is printed in lowercase hex without padding, so address 31 prints as "0x1f".
        appendLine("Адрес полётника: 0x${drone.address.toString(16)}")
        // Each table gets one line, with its CRC in hex and its parameter count.
        for (table in drone.tables) {
            appendLine(
                "Таблица ${table.id}: crc ${table.crc.toString(16)}, " +
                    "параметров ${table.paramCount}",
            )
        }
        appendLine("Снимок: ${controller.snapshot?.let { "${it.values.size} параметров" } ?: "не снят"}")
        appendLine("Бэкапов этого дрона: ${controller.droneLog.size}")
    }
    appendLine()
    appendLine("== Лицензия")
    // The license is described even with no drone connected; model and serial are then null.
    val licenseLine =
        DroneTexts.describeLicense(
            controller.licenseState,
            controller.modelInfo?.name,
            drone?.serial,
        )
    // Only the second and third parts of the description go into the report.
    appendLine("${licenseLine.second}. ${licenseLine.third}")
    appendLine("Лицензий на этом устройстве: ${if (controller.licenses.hasValidLicense()) "есть" else "нет"}")
    // The catalog section, with its blank line and heading, is left out entirely when there are no
    // values.
    if (controller.values.isNotEmpty()) {
        appendLine()
        appendLine("== Значения из каталога")
        for ((key, value) in controller.values) {
            appendLine("$key\t${formatNumber(value)}")
        }
    }
    appendLine()
    appendLine("== Последнее в строке состояния")
    appendLine((if (controller.statusIsError) "ОШИБКА: " else "") + controller.statusMessage)
    appendLine()
    val lines = controller.journal.getLines()
    // The heading shows how many lines are printed out of the total. With the default of 200 and
    // 50 journal lines it reads "последние 50 строк из 50"; with 600 lines it reads "200 строк из
    // 600", and only the last 200 follow.
    appendLine("== Журнал (последние ${minOf(logLines, lines.size)} строк из ${lines.size})")
    for (line in lines.takeLast(logLines)) appendLine(line)
}

// Что отчёт читает у сеанса, дрона, таблицы и модели — под именами, которыми он их зовёт.
private val Session.drone: DroneDevice? get() = device
private val Session.modelInfo: Model? get() = droneInfo
private val Session.statusText: String get() = chanel
private val Session.droneLog: List<String> get() = backups
private val DroneDevice.serial: String? get() = serialNumber
private val Fingerprint.id: Int get() = table
private val Fingerprint.paramCount: Int get() = count
private val Model.name: String get() = nazvanie
private val Model.code: String get() = kod
