package ru.valnodex.dron.okno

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
    // Inside buildString, `this` is the StringBuilder, so the labelled receiver is needed to reach
    // the controller's members.
    val controller = this@buildReport
    appendLine("SkyTune — отчёт для поддержки")
    appendLine("Создан: $createdAt")
    appendLine("Версия: $appVersion")
    appendLine("Система: $osName")
    appendLine()
    appendLine("== Дрон")
    val drone = controller.device
    if (drone == null) {
        appendLine("не подключён")
    } else {
        val model = controller.droneInfo
        appendLine(
            "Модель: ${model?.nazvanie ?: "не опознана"}" +
                (if (model != null) " (${model.kod})" else ""),
        )
        val serial = drone.serialNumber
        appendLine(
            "Серийный номер: " +
                (serial?.let { DroneTexts.abbreviate(it) } ?: "не отдал"),
        )
        appendLine("Канал: ${if (controller.isDemo) "демо-дрон" else controller.chanel}")
        // toString(16) gives lowercase hex without leading zeros, so address 10 prints as "0xa".
        appendLine("Адрес полётника: 0x${drone.address.toString(16)}")
        for (table in drone.tables) {
            appendLine(
                "Таблица ${table.table}: crc ${table.crc.toString(16)}, " +
                    "параметров ${table.count}",
            )
        }
        appendLine("Снимок: ${controller.snapshot?.let { "${it.values.size} параметров" } ?: "не снят"}")
        appendLine("Бэкапов этого дрона: ${controller.backups.size}")
    }
    appendLine()
    appendLine("== Лицензия")
    val licenseLine =
        DroneTexts.describeLicense(
            controller.licenseState,
            controller.droneInfo?.nazvanie,
            drone?.serialNumber,
        )
    // Only the second and third parts of the returned triple are printed.
    appendLine("${licenseLine.second}. ${licenseLine.third}")
    appendLine("Лицензий на этом устройстве: ${if (controller.licenses.hasValidLicense()) "есть" else "нет"}")
    // With no catalog values the whole section, heading included, is left out.
    if (controller.values.isNotEmpty()) {
        appendLine()
        appendLine("== Значения из каталога")
        for ((key, value) in controller.values) {
            appendLine("$key\t${NumberFormatter.format(value)}")
        }
    }
    appendLine()
    appendLine("== Последнее в строке состояния")
    appendLine((if (controller.statusIsError) "ОШИБКА: " else "") + controller.statusMessage)
    appendLine()
    val lines = controller.journal.getLines()
    // logLines must not be negative, or takeLast throws. If it exceeds the journal, all lines are
    // printed: 200 requested of 50 gives "последние 50 строк из 50".
    appendLine("== Журнал (последние ${minOf(logLines, lines.size)} строк из ${lines.size})")
    for (line in lines.takeLast(logLines)) appendLine(line)
}
