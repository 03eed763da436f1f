/*
 * Turns the system's state into four checks on whether the drone can be connected. diagnose
 * gathers the paths of running processes and the result of a PowerShell USB query, then passes
 * them with the caller's port list to buildDiagnostics, which derives each check from those three
 * inputs. The parsing and matching helpers only work on the data they are given. Only
 * getRunningProcessNames and queryUsbDevices touch the system, and both catch every Throwable, so
 * a failure there becomes an empty list or null rather than an exception.
 */
package ru.valnodex.dron.okno

import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Проверки, мешающие подключению к дрону: запущенные программы DJI,
 * видимость дрона по USB, ошибки драйвера и наличие COM-порта.
 */
object DroneDiagnostics {

    /** Оставляет из путей запущенных программ имена файлов DJI Fly и DJI Assistant, без повторов. */
    fun filterNonDjiSoftware(names: List<String>): List<String> =
        names.map { it.substringAfterLast('\\').substringAfterLast('/') }
            .filter {
                // Only the file name is matched, after cutting at both separator kinds, so
                // "C:\Apps\DJI Fly\DJI Fly.exe" becomes "DJI Fly.exe", lowercases to "dji fly.exe"
                // and is kept by the startsWith test.
                val n = it.lowercase()
                n.contains("dji assistant") || n.contains("djiassistant") ||
                        n.startsWith("dji fly") || n.startsWith("djifly")
            }
            .distinct()

    /**
     * Reads the "id|code|name" lines that queryUsbDevices prints. For
     * "USB\VID_2CA3&PID_X\1|28|DJI" it gives id "USB\VID_2CA3&PID_X\1", code 28 and name "DJI".
     */
    fun parseUsbDevices(output: String): List<UsbDevice> =
        output.lineSequence().mapNotNull { line ->
            val parts = line.trim().split('|', limit = 3)
            // Because the split limit is 3, a '|' inside the name stays part of the name. Lines
            // that do not begin with "USB\", such as merged error text, are dropped.
            if (parts.size < 2 || !parts[0].startsWith("USB\\", ignoreCase = true)) return@mapNotNull null
            // A code that is not an integer drops the whole line. A missing third field gives an
            // empty name.
            val code = parts[1].trim().toIntOrNull() ?: return@mapNotNull null
            UsbDevice(parts[0], code, parts.getOrElse(2) { "" }.trim())
        }.toList()

    /**
     * True, когда идентификатор устройства — DJI WM160 в режиме кард-ридера
     * (VID_070A&PID_4026).
     */
    fun isDjiUsbId(deviceId: String): Boolean =
        deviceId.uppercase().contains("VID_070A&PID_4026")

    /**
     * A null usbDevices means the query failed, while an empty list means no devices were found.
     * The checks below treat these two cases differently.
     */
    fun buildDiagnostics(
        softwareNames: List<String>,
        usbDevices: List<UsbDevice>?,
        ports: List<PortInfo>
    ): List<CheckResult> {
        val blockers = filterNonDjiSoftware(softwareNames)
        // 0x2CA3 — USB vendor id DJI
        val droneMatch = ports.firstOrNull { isSupportedDevice(it.vendorId, it.productId) }
            ?: ports.firstOrNull { it.vendorId == 0x2CA3 }
        // A port match alone also counts as visible, so a failed USB query can still yield OK when
        // a DJI port is present.
        val anyDroneUsb = !usbDevices.isNullOrEmpty() || droneMatch != null
        val errorDevice = usbDevices?.firstOrNull { it.errorCode != 0 }
        // When usbDevices is null, the safe call gives null, and comparing with true makes that
        // false.
        val djiDeviceFound = usbDevices?.any { isDjiUsbId(it.deviceId) } == true

        val blockersCheck = if (blockers.isEmpty()) {
            CheckResult(Strings.get("DJI Fly и DJI Assistant 2 закрыты"), CheckState.OK, "")
        } else {
            CheckResult(
                Strings.get("DJI Fly и DJI Assistant 2 закрыты"), CheckState.WARNING,
                Strings.format(
                    "Закройте %s: программа держит порт дрона, и SkyTune к нему не пробьётся.",
                    blockers.joinToString()
                )
            )
        }

        // anyDroneUsb is tested before the null case, so PENDING appears only when the query
        // failed and no port matched.
        val droneVisibleCheck = when {
            anyDroneUsb -> CheckResult(Strings.get("Дрон виден по USB"), CheckState.OK, "")
            usbDevices == null -> CheckResult(
                Strings.get("Дрон виден по USB"), CheckState.PENDING,
                Strings.get("Windows не ответила на вопрос об устройствах. Проверьте, что дрон включён и подключён кабелем.")
            )
            else -> CheckResult(
                Strings.get("Дрон виден по USB"), CheckState.WARNING,
                Strings.get("Windows не видит устройство DJI. Включите дрон, возьмите кабель с передачей данных (не только зарядный), попробуйте другой порт USB компьютера.")
            )
        }

        // Any device with a nonzero error code gives WARNING, even if the drone is visible,
        // because this branch comes before the anyDroneUsb test. The label falls back to the
        // device id when the name is blank.
        val driverCheck = if (errorDevice != null) {
            val label = errorDevice.name.ifBlank { errorDevice.deviceId }
            // 28 — код ConfigManagerErrorCode «драйвер не установлен»
            val advice = if (errorDevice.errorCode == 28)
                Strings.format(
                    "У «%s» нет драйвера. Установите DJI Assistant 2 — он ставит драйвер USB DJI, потом переподключите дрон.",
                    label
                )
            else
                Strings.format(
                    "Windows сообщает ошибку %s у «%s». Переподключите дрон; не поможет — переустановите DJI Assistant 2.",
                    errorDevice.errorCode,
                    label
                )
            CheckResult(Strings.get("Драйвер DJI работает"), CheckState.WARNING, advice)
        } else if (anyDroneUsb) {
            CheckResult(Strings.get("Драйвер DJI работает"), CheckState.OK, "")
        } else {
            CheckResult(
                Strings.get("Драйвер DJI работает"), CheckState.PENDING,
                Strings.get("Проверится, когда Windows увидит дрон.")
            )
        }

        // An open port wins. After that, a card-reader id gives its specific advice, and every
        // other case gives the generic replug advice.
        val portCheck = when {
            droneMatch != null -> CheckResult(
                Strings.get("COM-порт дрона есть"), CheckState.OK,
                Strings.format("Порт %s: нажмите «Подключить» рядом с ним.", droneMatch.name)
            )
            djiDeviceFound -> CheckResult(
                Strings.get("COM-порт дрона есть"), CheckState.WARNING,
                Strings.get("Windows видит дрон как кард-ридер «DJI WM160»: порт не открыли в первые секунды, и дрон держит этот режим до перезагрузки. Выключите дрон, включите без кабеля, подождите 20 секунд и вставьте кабель — SkyTune подключится сам.")
            )
            else -> CheckResult(
                Strings.get("COM-порт дрона есть"), CheckState.WARNING,
                Strings.get("Порта нет. Выключите дрон, включите без кабеля, подождите 20 секунд и вставьте кабель — порт появится на несколько секунд, SkyTune подключится сам.")
            )
        }

        // The checks are returned in a fixed order: software, visibility, driver, port.
        return listOf(blockersCheck, droneVisibleCheck, driverCheck, portCheck)
    }

    /** Пути к исполняемым файлам запущенных процессов; процессы без известного пути пропускаются. */
    fun getRunningProcessNames(): List<String> =
        try {
            // A process whose command path is unavailable yields an empty string here and is
            // removed by the filter.
            ProcessHandle.allProcesses()
                .map { it.info().command().orElse("") }
                .filter { it.isNotEmpty() }
                .toList()
        } catch (_: Throwable) {
            // With an empty list, the software check reports OK.
            emptyList()
        }

    /**
     * Спрашивает у Windows через PowerShell о подключённых USB-устройствах DJI.
     * Возвращает null, если запрос не удался (ошибка запуска, таймаут,
     * ненулевой код выхода) — так «не удалось узнать» отличается от «устройств нет».
     */
    fun queryUsbDevices(timeoutSeconds: Long = 15): List<UsbDevice>? = try {
        val psExe = "powershell"
        // ${'$'} puts a literal dollar sign into the raw string, which Kotlin would otherwise read
        // as a template. The UTF-8 console encoding matches the UTF-8 decoding of the output
        // below.
        val psArgs = """${'$'}ProgressPreference='SilentlyContinue'; [Console]::OutputEncoding=[Text.Encoding]::UTF8; Get-CimInstance Win32_PnPEntity -Filter "PNPDeviceID LIKE 'USB\\VID_2CA3%' OR PNPDeviceID LIKE 'USB\\VID_FFF0&PID_0008%' OR PNPDeviceID LIKE 'USB\\VID_070A&PID_4026%'" | ForEach-Object { ${'$'}_.PNPDeviceID + '|' + ${'$'}_.ConfigManagerErrorCode + '|' + ${'$'}_.Name }"""

        // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting
        // problems with the arguments.
        val encoded = Base64.getEncoder().encodeToString(psArgs.toByteArray(Charsets.UTF_16LE))
        val proc = ProcessBuilder(psExe, "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
            .redirectErrorStream(true)
            .start()
        // The output is read beside the wait, so the child cannot block on a full pipe and a
        // child that never closes its output still meets the timeout.
        val output = CompletableFuture.supplyAsync { String(proc.inputStream.readBytes(), Charsets.UTF_8) }
        // On timeout the child is killed and the result is null, which the visibility check
        // reports as PENDING.
        if (!proc.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            null
        } else if (proc.exitValue() != 0) {
            null
        } else {
            // Exit code 0 with no matching lines gives an empty list, which the visibility check
            // reports as WARNING rather than PENDING. If reading takes longer than the timeout,
            // get throws, and the catch below turns that into null.
            parseUsbDevices(output.get(timeoutSeconds, TimeUnit.SECONDS))
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * This blocks the caller while the process scan and the PowerShell query run, for up to the
     * query's 15-second timeout plus the read.
     */
    fun diagnose(ports: List<PortInfo>): List<CheckResult> =
        buildDiagnostics(getRunningProcessNames(), queryUsbDevices(), ports)

}

/** Проверка подключения по шагам для списка портов [porty]. */
fun proveritSistemu(porty: List<PortInfo>): List<CheckResult> = DroneDiagnostics.diagnose(porty)
