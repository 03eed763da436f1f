/*
 * Keeps the single connection to a drone and everything read from it. Every drone or network
 * operation runs one at a time on a daemon worker thread, started through launch. Public actions
 * check their inputs and then hand a job to launch. A job that fails puts its error into the
 * status line instead of throwing to the caller. Connecting runs closeLink and then attach.
 * Writing needs a snapshot, a backup of that snapshot and a usable license, and sends values one
 * by one, re-reading each.
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import ru.valnodex.dron.Applicability
import ru.valnodex.dron.Backup
import ru.valnodex.dron.BatteryData
import ru.valnodex.dron.Model
import ru.valnodex.dron.ConnectFailedException
import ru.valnodex.dron.DataRepository
import ru.valnodex.dron.DroneClient
import ru.valnodex.dron.Fingerprint
import ru.valnodex.dron.LicenseCheckResult
import ru.valnodex.dron.LicenseManager
import ru.valnodex.dron.Measurement
import ru.valnodex.dron.NoReplyException
import ru.valnodex.dron.PacketParser
import ru.valnodex.dron.ParamChange
import ru.valnodex.dron.ParamIndex
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.Profile
import ru.valnodex.dron.Snapshot
import ru.valnodex.dron.Step
import ru.valnodex.dron.Transport
import ru.valnodex.dron.TsvCodec
import ru.valnodex.dron.ValueCodec
import ru.valnodex.dron.buildReport
import ru.valnodex.dron.findModel
import ru.valnodex.dron.formatNumber
import ru.valnodex.dron.isClose
import ru.valnodex.dron.normalizeSerial
import ru.valnodex.dron.parseBackup
import ru.valnodex.dron.readSnapshot
import ru.valnodex.dron.serializeBackup
import ru.valnodex.dron.sha256Hex
import ru.valnodex.dron.toParamInfo

/** Подключённый дрон: серийный номер (null — не отдал), адрес полётника и отпечатки таблиц. */
class DroneDevice(val serialNumber: String?, val address: Int, val tables: List<Fingerprint>)

/** Итог записи: записано и перечитано, мимо (дрон оставил другое), не дошло из-за ошибки. */
class WriteReport(val written: List<String>, val failed: List<String>, val notWritten: List<String>, val error: String?)

/**
 * Сеанс работы с дроном — один на программу, его берут все экраны.
 *
 * Состояние, которое читает интерфейс, — Compose-состояние. Работа с дроном идёт в своём
 * потоке по одной операции: пока она идёт, [isBusy] = true. Вызывать можно из любого потока
 * (автоподключение зовёт [addPort] до появления окна).
 */
class Session(
    val catalog: CatalogData,
    /** Снимки, бэкапы и применённые значения. */
    val repository: DataRepository,
    /** Лицензии этого компьютера. */
    val licenses: LicenseManager,
    // Кадры демо-дрона складываются сюда: в железо они не уходят.
    private val demoSink: ChunkBuffer,
    val journal: ActionLog,
    val profileRepository: ProfileStore,
    val favorites: FavoritesStore,
) {
    /** Обмен с сервером лицензий; по умолчанию сервера нет. */
    var licenseActivator: LicenseActivator = LicenseActivator { _, _, _ ->
        throw IllegalStateException(Strings.get("сервер лицензий пока не подключён: возьми файл лицензии у продавца и загрузи его"))
    }

    /**
     * Guards the connection fields and isBusy, because a disconnect or a new launch can arrive
     * from another thread while a job is running.
     */
    private val lock = Any()
    /**
     * A single thread means jobs never overlap. It is a daemon thread, so a pending job does not
     * keep the JVM from exiting.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "seans-dron").apply { isDaemon = true } }
    /**
     * Set only by attach after identification succeeds, and cleared by closeLink. requireClient
     * fails while it is null.
     */
    private var client: DroneClient? = null
    /**
     * Non-null only for a demo connection. startImitation uses its responder to change values on
     * the drone side.
     */
    private var demoDrone: DemoDrone? = null

    // ---------------- соединение ----------------

    /** Открытый канал до дрона; null — нет связи. */
    var transport: Transport? by mutableStateOf(null)
        private set

    /** Идёт операция с дроном или сетью. */
    var isBusy: Boolean by mutableStateOf(false)
        private set

    /** Сведения о подключённом дроне; null — не подключён. */
    var device: DroneDevice? by mutableStateOf(null)
        private set

    /** Опознанная модель; null — не опознана (или дрона нет). */
    var droneInfo: Model? by mutableStateOf(null)
        private set

    /** Подключён демо-дрон. */
    var isDemo: Boolean by mutableStateOf(false)
        private set

    /** Канал: имя порта или «демо-дрон». */
    var chanel: String by mutableStateOf("")
        private set

    /** Ключ данных этого дрона в хранилище: `<прошивка>_<серийник>`; null — дрона нет. */
    var storageKey: String? by mutableStateOf(null)
        private set

    /** Прошивка по отпечаткам таблиц (crc через точку); null — дрона нет. */
    var firmwareVersion: String? by mutableStateOf(null)
        private set

    /**
     * A drone counts as connected only once attach has finished. transport alone is not enough,
     * because attach sets it before identification.
     */
    val isConnected: Boolean get() = device != null

    // ---------------- строка состояния и оверлей ----------------

    var statusMessage: String by mutableStateOf("")
        private set
    var statusIsError: Boolean by mutableStateOf(false)
        private set

    /** Оверлей «Нужна лицензия»: поднимает попытка записи без лицензии, снимает интерфейс. */
    var licenseRequired: Boolean by mutableStateOf(false)

    /**
     * These are plain assignments to Compose state, called from both the UI thread and the worker
     * thread.
     */
    fun notify(message: String, error: Boolean = false) {
        statusMessage = message
        statusIsError = error
    }

    // ---------------- данные дрона ----------------

    /** Последний снимок этого подключения. */
    var snapshot: Snapshot? by mutableStateOf(null)
        private set

    /** Параметры, прочитанные в снимке: описание, завод, пределы. */
    var snapshotParams: ParamIndex? by mutableStateOf(null)
        private set

    /** Текущие значения дрона по полному имени параметра. */
    var values: Map<String, Double> by mutableStateOf(emptyMap())
        private set

    /** Данные батареи из снимка; null — батарея не ответила. */
    var battery: BatteryData? by mutableStateOf(null)
        private set

    /** Имена бэкапов этого дрона, по порядку хранилища (последний — свежий). */
    var backups: List<String> by mutableStateOf(emptyList())
        private set

    /** Бэкап, сделанный с текущего снимка; null — не сделан. */
    private var snapshotBackup: String? by mutableStateOf(null)

    /** Что программа записала в этот дрон раньше. */
    var appliedValues: Map<String, Measurement> by mutableStateOf(emptyMap())
        private set

    /** Лицензия подключённого дрона. */
    var licenseState: DeviceStatus by mutableStateOf(DeviceStatus.NoDrone)
        private set

    /** Итог последней записи. */
    var lastWrite: WriteReport? by mutableStateOf(null)
        private set

    /** Отправка таблицы неизвестной модели разработчику. */
    var sendState: SendState by mutableStateOf(SendState.Nichego)
        private set

    /** Куда уходит таблица неизвестной модели; по умолчанию — сервис по адресу [ServerUrls.serverUrl]. */
    var parametersUploader: (String) -> Unit = { DvizhokSoedineniya().otpravitParametry(it) }

    /** Таблица опознанной модели; null — модель не опознана. */
    val modelParams: ParamIndex? get() = droneInfo?.tablica

    // ---------------- подключение ----------------

    /** Автоподключение поддерживаемых портов, пока дрона нет и сеанс свободен. */
    fun createPortSelector(portsSupplier: () -> List<PortInfo> = ::spisokPortov): AutoConnector =
        createPortSelector(this, portsSupplier)

    /** Подключение к порту [port]: канал открывает [connect], дальше — опознание дрона. */
    fun addPort(port: String, connect: () -> Transport) {
        // closeLink runs first inside the job, so a new port replaces whatever was connected. If
        // the session is busy, launch drops the request and the old link stays.
        launch {
            closeLink()
            // A failure from connect propagates out of the job. launch then reports it, and for
            // ConnectFailedException it also clears the session.
            val link = connect()
            attach(link, port, null)
        }
    }

    /** Ручное подключение к порту по имени. */
    fun selectPort(name: String) = registerPort(this, name)

    /** Демо-дрон модели [id]: дрон в памяти с заводскими значениями. */
    fun applyKey(id: String) {
        // The model is looked up on the calling thread, so an unknown id reports at once and no
        // job is started.
        val model = catalog.models.firstOrNull { it.kod == id }
            ?: return notify(Strings.get("модель не опознана"), true)
        launch {
            closeLink()
            // The responder gets a serial built from the model code; for example, kod "mini-3"
            // gives "DEMOMINI3". Demo drones therefore always have a serial and a per-model
            // storage key.
            val demo = DemoDrone(DroneResponder(model, demoSerial(model)), demoSink)
            // Passing demo marks the session as a demo, and the label takes the place of a port
            // name in chanel.
            attach(demo, Strings.get("демо-дрон"), demo)
        }
    }

    /** Закрыть канал и забыть дрон. */
    fun disconnect() {
        // Read before closeLink, because closeLink clears transport. The status line changes only
        // if there was a link to close.
        val wasConnected = transport != null
        closeLink()
        if (wasConnected) notify(Strings.get("дрон не подключён"))
    }

    private fun closeLink() {
        // Everything is reset in one locked block. attach checks transport under the same lock, so
        // it sees either its own link or a cleared one.
        val link = synchronized(lock) {
            val open = transport
            transport = null
            client = null
            demoDrone = null
            device = null
            droneInfo = null
            isDemo = false
            chanel = ""
            storageKey = null
            firmwareVersion = null
            snapshot = null
            snapshotParams = null
            values = emptyMap()
            battery = null
            backups = emptyList()
            snapshotBackup = null
            appliedValues = emptyMap()
            licenseState = DeviceStatus.NoDrone
            lastWrite = null
            sendState = SendState.Nichego
            // The old transport is returned out of the lock so that closing the port happens
            // without holding lock.
            open
        }
        // A close that throws is ignored, because the state has already been cleared.
        runCatching { link?.close() }
    }

    // Разблокировка, отпечатки таблиц, опознание модели, серийный номер.
    private fun attach(link: Transport, label: String, demo: DemoDrone?) {
        // transport is published before identification starts. A disconnect during identification
        // clears it, and attach detects that at the end.
        synchronized(lock) { transport = link }
        try {
            val probe = DroneClient(link)
            // The unlock exchange comes before any fingerprint request.
            probe.unlock()
            val tables = mutableListOf<Fingerprint>()
            // Tables are requested in order from 0 up to 15. The list ends at the first null
            // answer, at the first silence after table 0, or after 16 tables.
            for (table in 0 until MAX_TABLES) {
                // Past the first table, silence ends the list like a refusal does.
                tables += try {
                    probe.getFingerprint(table)
                } catch (e: NoReplyException) {
                    // No reply for table 0 means nothing is answering at all, so the connection is
                    // aborted.
                    if (table == 0) throw e else null
                } ?: break
            }
            // The first fingerprint that matches a catalog model decides the model. If none
            // matches, the model stays null and work relies on the snapshot instead.
            val model = tables.firstNotNullOfOrNull { findModel(catalog.models, it) }
            val serial = readSerialNumber(probe)
            // An identified model can name its own flight-controller address. Otherwise the
            // probe's channel is kept, and when the address equals that channel the probe client
            // itself is reused.
            val address = model?.adresPoletnika ?: probe.channel
            val drone = if (address == probe.channel) probe else DroneClient(link, channel = address)
            // For example, crc values 0x1a2b and 0x3c give the firmware string "1a2b.3c". No
            // tables at all give "0".
            val firmware = tables.joinToString(".") { it.crc.toString(16) }.ifEmpty { "0" }
            // With serial "AB-12 34" the key becomes "1a2b.3c_AB1234". A missing serial, or one
            // with no letters or digits, gets the bez-serijnika suffix.
            val key = firmware + "_" + (serial?.let(::safeKeyPart) ?: "bez-serijnika")
            synchronized(lock) {
                // Отключили, пока шло опознание.
                if (transport !== link) {
                    // A later closeLink or addPort has already replaced transport. This link is
                    // closed, and no state is touched.
                    runCatching { link.close() }
                    return
                }
                // All per-drone fields are assigned in one locked block after the link check, so
                // nothing from a dropped link is ever stored.
                client = drone
                demoDrone = demo
                isDemo = demo != null
                chanel = label
                droneInfo = model
                firmwareVersion = firmware
                storageKey = key
                device = DroneDevice(serial, address, tables)
                // Backups and previously applied values are loaded from the repository under the
                // new key, before any snapshot exists.
                backups = repository.listBackupNames(key)
                appliedValues = repository.loadAssignments(key)
                licenseState = licenseFor(serial, demo != null)
            }
            val name = model?.nazvanie ?: Strings.get("не опознана по отпечатку — работа по снимку")
            // The journal and status line are written after the lock is released.
            journal.append(CONNECT, droneLabel(), label, emptyList())
            notify(
                if (demo != null) Strings.format("Демо-дрон %s", name)
                else Strings.format("Подключено: %s, параметров %d", name, tables.sumOf { it.count }),
            )
        } catch (e: Throwable) {
            // transport is cleared only if it still holds this link, so a newer connection started
            // in the meantime is left alone.
            synchronized(lock) { if (transport === link) transport = null }
            runCatching { link.close() }
            if (e is NoReplyException) {
                // NoReplyException is turned into a readable message, keeping the original as its
                // cause. Any other error is rethrown unchanged for launch to report.
                throw IllegalStateException(Strings.get("полётник не ответил. Закрой DJI Fly и DJI Assistant 2, включи дрон"), e)
            }
            throw e
        }
    }

    // Команда серийного номера — из данных (modeli/serijnik.tsv); отказ или молчание — null.
    private fun readSerialNumber(c: DroneClient): String? {
        // The command id, command set and payload all come from SerialNumberCommand.instance.
        val cmd = SerialNumberCommand.instance
        val reply = try {
            c.exchange(cmd.cmdId, cmd.payload, cmdSet = cmd.cmdSet)
        } catch (_: NoReplyException) {
            return null
        }
        // A refusal gives null just like silence does, so the drone is then treated as having no
        // serial.
        if (!PacketParser.isOk(reply)) return null
        // The first reply byte is the status checked above. The text runs up to the first zero
        // byte, is decoded as UTF-8 and trimmed. For example, status, 'A', 'B', 0, 'X' gives "AB".
        // Blank text gives null.
        return reply.drop(1).takeWhile { it != 0.toByte() }.toByteArray()
            .decodeToString().trim().takeIf { it.isNotEmpty() }
    }

    private fun demoSerial(model: Model): String =
        "DEMO" + model.kod.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    // ---------------- лицензия ----------------

    private fun licenseFor(serial: String?, demo: Boolean): DeviceStatus = when {
        // A demo drone never needs a license. A drone without a serial cannot be bound to one.
        demo -> DeviceStatus.Demo
        serial == null -> DeviceStatus.NoSerialPort
        else -> when (val r = licenses.loadLicense(sha256Hex(serial))) {
            null -> DeviceStatus.Absent
            is LicenseCheckResult.Verna -> DeviceStatus.Licensed(r.license)
            else -> DeviceStatus.Damaged
        }
    }

    /** Активация ключом: сервер лицензий выдаёт файл, он проверяется и сохраняется. */
    fun storeLicenseKey(key: String) {
        // All checks run on the calling thread; only the network activation goes to the worker.
        val serial = device?.serialNumber
        if (device == null || isDemo) return notify(Strings.get("Сначала подключи дрон: ключ привязывается к его серийному номеру."), true)
        if (serial == null) return notify(Strings.get("дрон не отдал серийный номер, привязать лицензию нельзя"), true)
        // normalizeSerial returns null for a key that is not in the expected form. The error
        // message then describes the 20-character format.
        val normalized = normalizeSerial(key)
            ?: return notify(Strings.format("Лицензия: %s", Strings.get("ключ — 20 символов вида XXXXX-XXXXX-XXXXX-XXXXX")), true)
        val model = droneInfo?.nazvanie ?: ""
        launch {
            // With the default activator this call throws, and launch shows its message in the
            // status line.
            val text = licenseActivator.aktivirovat(normalized, sha256Hex(serial), model)
            storeLicense(text)
        }
    }

    /** Файл лицензии: проверяется подписью и сохраняется. */
    fun applyLicenseText(text: String) {
        // Unlike storeLicenseKey, this works with no drone connected; in that case storeLicense
        // only saves the file.
        launch { storeLicense(text) }
    }

    /**
     * Runs on the worker thread in both paths that reach it.
     */
    private fun storeLicense(text: String) {
        when (val result = licenses.activate(text)) {
            is LicenseCheckResult.Verna -> {
                val serial = device?.serialNumber
                // licenseState is recomputed from storage using this drone's serial hash. A
                // license saved for another drone therefore does not change it.
                licenseState = licenseFor(serial, isDemo)
                when {
                    // Only a license whose serijnikHash matches this drone's serial clears the
                    // license overlay.
                    serial != null && !isDemo && sha256Hex(serial) == result.license.serijnikHash -> {
                        licenseRequired = false
                        notify(Strings.format("Лицензия активна для %s. Запись в дрон открыта.", droneInfo?.nazvanie ?: serial))
                    }
                    // A real drone is connected, but the license's hash belongs to a different
                    // serial.
                    device != null && !isDemo ->
                        notify(Strings.get("Лицензия сохранена, но выдана другому дрону: этот дрон она не открывает."), true)
                    else -> notify(Strings.get("Лицензия сохранена. Она применится, когда подключишь дрон."))
                }
            }
            is LicenseCheckResult.NeizvestnyKlyuch -> notify(
                Strings.format("Лицензия: %s", Strings.get("лицензия подписана ключом, которого эта версия программы не знает: обнови программу или введи ключ активации заново (файл выдадут под актуальным ключом)")),
                true,
            )
            else -> notify(
                Strings.format("Лицензия: %s", Strings.get("Он повреждён или выдан другому дрону. Введи ключ заново или загрузи правильный файл.")),
                true,
            )
        }
    }

    // ---------------- чтение, снимок, бэкап ----------------

    private fun paramFor(name: String): ParamInfo? =
        snapshotParams?.findParameter(name) ?: modelParams?.findParameter(name)

    /**
     * Returns null when the type has no known byte size, when the drone does not answer the read,
     * or when decoding gives null.
     */
    private fun readValue(c: DroneClient, p: ParamInfo): Double? {
        val size = ValueCodec.byteSize(p.type) ?: return null
        val bytes = c.readBytes(p.table, p.index, size) ?: return null
        return ValueCodec.decode(p.type, bytes)
    }

    /** Прочитать один параметр; значение появится в [values]. */
    fun readParam(name: String) {
        launch {
            val c = requireClient()
            // paramFor searches the snapshot's table first and the model's table second.
            val p = paramFor(name) ?: error(Strings.format("нет параметра %s", name))
            val v = readValue(c, p) ?: error(Strings.format("дрон не отдал %s", p.fullName))
            // A new map is assigned rather than mutated, so the Compose state registers the
            // change.
            values = values + (p.fullName to v)
        }
    }

    /** Снимок: список параметров с пределами и все значения; сохраняется в хранилище. */
    fun takeSnapshot() {
        launch {
            val c = requireClient()
            val link = transport ?: error(Strings.get("дрон не подключён"))
            val key = storageKey ?: error(Strings.get("дрон не подключён"))
            // Only tables found during attach are read. Every index below each table's count is
            // asked for its description, and indices that return nothing are skipped.
            val tables = device?.tables.orEmpty()
            val params = tables.flatMap { t ->
                (0 until t.count).mapNotNull { i -> c.getParameter(t.table, i)?.toParamInfo() }
            }
            val read = linkedMapOf<String, Double>()
            // Parameters the drone gives no value for are left out of the snapshot. The map keeps
            // the parameter list's order.
            for (p in params) readValue(c, p)?.let { read[p.fullName] = it }
            val shot = Snapshot(firmwareVersion ?: "", read)
            // The snapshot is saved before the battery read. If readSnapshot then throws, the
            // snapshot stays stored, but the session fields are not updated.
            repository.saveSnapshot(key, stamp(), shot)
            val cells = readSnapshot(link)
            synchronized(lock) {
                snapshotParams = ParamIndex(params)
                snapshot = shot
                values = read
                battery = cells
                // A new snapshot drops the link to the previous backup, so writing stays blocked
                // until makeBackup runs again.
                snapshotBackup = null
            }
            journal.append(SNAPSHOT, droneLabel(), "${read.size} параметров", emptyList())
            notify(Strings.format("Снимок: %d параметров", read.size))
        }
    }

    /** Бэкап текущих значений как новая версия этого дрона. */
    fun makeBackup() {
        launch {
            val key = storageKey ?: error(Strings.get("дрон не подключён"))
            val shot = snapshot ?: error(Strings.get("сначала сними снимок"))
            // stamp() returns a name later than any earlier one in this process, so no existing
            // backup is overwritten.
            val name = stamp()
            // Saves the current values, which include any reads and writes made since the
            // snapshot, under the snapshot's firmware version.
            repository.saveBackup(key, name, Backup(shot.version, values))
            backups = repository.listBackupNames(key)
            // Marks this backup as the one that covers the current snapshot, which clears the last
            // write block.
            snapshotBackup = name
            journal.append(BACKUP, droneLabel(), "$name: ${values.size} значений", emptyList())
            notify(Strings.format("Бэкап: %s значений", values.size))
        }
    }

    /** Бэкап из файла: кладётся этому дрону с пометкой «-iz-fajla». */
    fun importBackup(text: String) {
        // Runs directly on the caller's thread, not through launch. The imported backup is not
        // marked as the snapshot backup, so importing does not unblock writing.
        val key = storageKey ?: return notify(Strings.get("дрон не подключён"), true)
        val backup = parseBackup(text) ?: return notify(Strings.get("это не файл бэкапа SkyTune"), true)
        // A backup is accepted only when its version string exactly equals this drone's firmware
        // string.
        if (backup.version != firmwareVersion) {
            return notify(Strings.get("бэкап снят с другой модели или прошивки: подключи дрон, с которого он снят"), true)
        }
        repository.saveBackup(key, stamp() + "-iz-fajla", backup)
        backups = repository.listBackupNames(key)
        notify(Strings.format("Бэкап из файла сохранён: %s значений. Перед записью всё равно сделай свежий бэкап.", backup.values.size))
    }

    /** Текст бэкапа [version] дрона [key] для файла; null — нет такого. */
    fun exportBackup(key: String, version: String): String? =
        repository.loadBackup(key, version)?.let(::serializeBackup)

    /** Вернуть в дрон все значения из бэкапа [version] этого дрона. */
    fun restoreBackup(version: String) {
        launch {
            val key = storageKey ?: error(Strings.get("дрон не подключён"))
            val backup = repository.loadBackup(key, version) ?: error(Strings.get("Бэкап не читается."))
            if (backup.version != firmwareVersion) {
                error(Strings.get("бэкап снят с другой модели или прошивки: подключи дрон, с которого он снят"))
            }
            // Names unknown to both parameter tables are dropped. Values already close to the
            // drone's current value are skipped, so only differences are written.
            val items = backup.values.mapNotNull { (name, v) ->
                val p = paramFor(name) ?: return@mapNotNull null
                val now = values[p.fullName]
                if (now != null && isClose(v, now)) null else WriteItem(p, v, ROLLBACK, false)
            }
            // With record = false, the write-block and backup steps are skipped, but the license
            // check still applies. Each value that succeeds is removed from the applied values.
            writeValues(items, ROLLBACK, record = false)
        }
    }

    /** Неизвестная модель: таблица снимка уходит разработчику в виде таблицы модели каталога. */
    fun sendParameters() {
        // The body is built on the calling thread from the snapshot's parameter table; only the
        // upload runs on the worker.
        val params = snapshotParams ?: return notify(Strings.get("сначала сними снимок"), true)
        val drone = device ?: return notify(Strings.get("дрон не подключён"), true)
        val body = buildString {
            for (t in drone.tables) append("#otpechatok\t${t.crc.toString(16)}\t${t.count}\n")
            // The address is written as at least two lowercase hex digits; for example, 5 gives
            // "05".
            append("#adres\t%02x\n".format(drone.address))
            append("tablica\tindeks\ttip\tzavod\tmin\tmax\tpolnoe-imya\tsejchas\n")
            for (p in params.params) {
                // One tab-separated row per parameter. A parameter with no current value gets an
                // empty last cell.
                val cells = listOf(p.table, p.index, p.type, formatNumber(p.factoryValue), formatNumber(p.minValue),
                    formatNumber(p.maxValue), p.fullName, values[p.fullName]?.let(::formatNumber) ?: "")
                append(cells.joinToString("\t", postfix = "\n"))
            }
        }
        launch {
            // sendState moves to Otpravlyayu, then to Otpravleno or Oshibka. On failure the error
            // is rethrown so launch puts it in the status line.
            sendState = SendState.Otpravlyayu
            try {
                parametersUploader(body)
            } catch (e: Exception) {
                sendState = SendState.Oshibka
                throw IllegalStateException(Strings.get("Не удалось отправить параметры") + ": " + errorText(e), e)
            }
            sendState = SendState.Otpravleno
            notify(Strings.get("Параметры отправлены разработчику"))
        }
    }

    // ---------------- пульт ----------------

    /**
     * Кадры экрана «Пульт»: в порт пульта [remotePort] или, когда он null, в подключённый дрон.
     * [done] — текст итога для строки состояния.
     */
    fun sendRemoteFrames(frames: List<ByteArray>, remotePort: String?, done: String) {
        launch {
            if (remotePort == null) {
                // Without a remote port, the frames go over the drone's own transport, which stays
                // open afterwards.
                val link = transport ?: error(Strings.get("для этой модели кадры идут в USB-C дрона: подключись к дрону"))
                frames.forEach(link::write)
            } else {
                // A separate port is opened just for these frames and is always closed in the
                // finally block.
                val link = try {
                    SerialTransport(remotePort)
                } catch (e: ConnectFailedException) {
                    // error() throws IllegalStateException, so launch does not treat this failure
                    // as a lost drone and does not call closeLink.
                    error(Strings.get("пульт не открылся: закрой DJI Fly и переподключи кабель"))
                }
                try {
                    frames.forEach(link::write)
                    // Closing the port drops output not yet sent, so the remote's answer is
                    // awaited first (the frames ask for one).
                    link.read(REMOTE_ANSWER_MS)
                } catch (e: Exception) {
                    error(Strings.format("в пульт не записалось: %s", errorText(e)))
                } finally {
                    link.close()
                }
            }
            // Reached only after every frame has been written.
            notify(done)
        }
    }

    // ---------------- запись ----------------

    /** Почему запись закрыта; null — открыта. */
    val writeBlockReason: String?
        get() {
            // The reasons are checked in a fixed order (drone, snapshot, same firmware string,
            // backup), so the user sees the first missing step.
            val shot = snapshot
            return when {
                device == null -> Strings.get("дрон не подключён")
                shot == null -> Strings.get("сначала сними снимок")
                shot.version != firmwareVersion -> Strings.get("прошивка сменилась после снимка: сними снимок заново")
                snapshotBackup == null -> Strings.get("нет бэкапа с этого снимка: сделай бэкап")
                else -> null
            }
        }

    /**
     * The license is not part of canWrite; prepareWrite and writeValues check it separately.
     */
    val canWrite: Boolean get() = writeBlockReason == null

    /** Перед подтверждением записи: без лицензии поднимает «Нужна лицензия» и отвечает false. */
    fun prepareWrite(): Boolean {
        // A blocked write returns false without raising the license overlay; only a missing
        // license raises it.
        if (!canWrite) return false
        if (!licenseState.isUsable) {
            licenseRequired = true
            return false
        }
        return true
    }

    /** Записать один параметр (сначала бэкап, если его там нет) и перечитать. */
    fun writeParam(name: String, value: Double) {
        launch {
            val p = paramFor(name) ?: error(Strings.format("нет параметра %s", name))
            // With record = true, the write-block check and ensureInBackup run before the value is
            // sent.
            writeValues(listOf(WriteItem(p, value, MANUAL, false)), MANUAL, record = true)
        }
    }

    /** Записать изменённые строки профиля по одной с перечитыванием. */
    fun writeProfile(changes: List<Step>, source: String, unverified: Boolean) {
        launch {
            // Only steps marked changed are written, in the given order. Each one keeps its
            // unverified flag in the applied values.
            val items = changes.filter { it.changed }.map { WriteItem(it.param, it.after, source, unverified) }
            writeValues(items, source, record = true)
        }
    }

    /** «Было → будет» для профиля с правками [overrides]. */
    fun previewChanges(profile: Profile, overrides: Map<String, Double>): List<Step> {
        // Runs on the calling thread and throws IllegalStateException when neither a snapshot
        // table nor a model table exists.
        val index = snapshotParams ?: modelParams ?: error(Strings.get("сначала сними снимок"))
        return buildReport(applyOverrides(profile, overrides), index, values)
    }

    /**
     * One value to write, plus the source and unverified flag that are stored with it once
     * applied.
     */
    private class WriteItem(val param: ParamInfo, val value: Double, val source: String, val unverified: Boolean)

    // Один за другим: запись, перечитывание, журнал; применённое сохраняется.
    private fun writeValues(items: List<WriteItem>, action: String, record: Boolean) {
        /**
         * Always runs inside a launch job, so every error() here ends the job and reaches the
         * status line.
         */
        val c = requireClient()
        val key = storageKey ?: error(Strings.get("дрон не подключён"))
        /**
         * The overlay flag is set before throwing, so a write started without prepareWrite still
         * asks for a license.
         */
        if (!licenseState.isUsable) {
            licenseRequired = true
            error(Strings.get("Нужна лицензия"))
        }
        if (record) {
            writeBlockReason?.let { error(Strings.format("Запись заблокирована: %s.", it)) }
            // Makes sure a backup holds the old value of every parameter about to be written,
            // before anything is sent.
            ensureInBackup(c, key, items.map { it.param })
        }
        val written = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val lines = mutableListOf<String>()
        var stopped: String? = null
        var notWritten = emptyList<String>()
        /**
         * Works on a copy, which is saved and published only if at least one value went through.
         */
        val applied = appliedValues.toMutableMap()
        val time = now()
        /**
         * Items are written one at a time, and each is re-read before the next is sent.
         */
        for ((i, item) in items.withIndex()) {
            val p = item.param
            val before = values[p.fullName]
            val after = try {
                // encode returns null for a type it cannot encode, and this stops the loop just
                // like a drone error.
                val bytes = ValueCodec.encode(p.type, item.value) ?: error(Strings.format("не записался %s", p.fullName))
                c.writeBytes(p.table, p.index, bytes)
                readValue(c, p) ?: error(Strings.format("дрон не отдал %s", p.fullName))
            } catch (e: Exception) {
                stopped = errorText(e)
                // The failing item and everything after it go to notWritten. For example, with 3
                // items and an error on the second, written holds the first and notWritten holds
                // the second and third.
                notWritten = items.drop(i).map { it.param.fullName }
                break
            }
            // The re-read value goes into values whether or not it matches the request.
            values = values + (p.fullName to after)
            // Success means the re-read value is close to the requested one according to isClose,
            // not that it is exactly equal.
            if (isClose(after, item.value)) {
                written += p.fullName
                lines += "ок ${p.fullName}: ${before?.let(::formatNumber) ?: "?"} → ${formatNumber(after)}"
                // With record = false, as in a rollback, the parameter is removed from the applied
                // values instead of being recorded.
                if (record) applied[p.fullName] = Measurement(item.value, item.source, item.unverified, time)
                else applied.remove(p.fullName)
            } else {
                // A mismatch is not an exception, so the loop goes on to the next item.
                failed += p.fullName
                lines += "МИМО ${p.fullName}: просили ${formatNumber(item.value)}, стало ${formatNumber(after)}"
            }
        }
        /**
         * Nothing is saved when no item succeeded.
         */
        if (written.isNotEmpty()) {
            repository.saveAssignments(key, applied)
            appliedValues = applied
        }
        /**
         * The journal gets an entry even when nothing was written. For a demo drone the channel is
         * logged as DEMO instead of the port name.
         */
        journal.append(action, droneLabel(), if (isDemo) DEMO else chanel, lines)
        /**
         * The report and the status line below cover the same three cases, with the error case
         * checked first.
         */
        lastWrite = WriteReport(written, failed, notWritten, stopped)
        when {
            stopped != null -> notify(Strings.format("Записано %s, дальше %s. Можно откатить из бэкапа.", written.size, stopped), true)
            failed.isNotEmpty() -> notify(Strings.format("Записано %s, мимо %s. Можно откатить из бэкапа.", written.size, failed.joinToString()), true)
            else -> notify(Strings.format("Записано и перечитано: %s.", written.joinToString().ifEmpty { "0" }))
        }
    }

    // Параметров, которых нет в бэкапе этого снимка, сначала дописываем в новый бэкап.
    private fun ensureInBackup(c: DroneClient, key: String, params: List<ParamInfo>) {
        // Returns without doing anything when there is no snapshot backup or it cannot be loaded.
        // For recorded writes, writeBlockReason has already required one.
        val base = snapshotBackup ?: return
        val backup = repository.loadBackup(key, base) ?: return
        val missing = params.filter { it.fullName !in backup.values }
        if (missing.isEmpty()) return
        // Missing values come from memory first and from the drone second. If neither has a value,
        // the whole write is refused.
        val extra = missing.associate { p ->
            p.fullName to (values[p.fullName] ?: readValue(c, p)
                ?: error(Strings.format("в бэкапе нет %s: сделай бэкап заново", p.fullName)))
        }
        val name = stamp()
        // The old backup is left as it was. A new one with the extra values is saved and becomes
        // the snapshot backup.
        repository.saveBackup(key, name, Backup(backup.version, backup.values + extra))
        backups = repository.listBackupNames(key)
        snapshotBackup = name
    }

    // ---------------- расхождения и имитация ----------------

    /** Записанное программой, чего в дроне больше нет. */
    val divergences: List<ParamChange> get() = TsvCodec.matchValues(appliedValues, values)

    /**
     * True if any divergent value was recorded as unverified.
     */
    fun hasUnverifiedProfileValues(): Boolean = divergences.any { it.applied.unverified }

    /** «Применить заново»: записать расхождения снова, по одному с перечитыванием. */
    fun rewrite() {
        launch {
            // Each divergence is written back with its original source and flag. Names no longer
            // found in either table are skipped.
            val items = divergences.mapNotNull { d ->
                paramFor(d.name)?.let { WriteItem(it, d.applied.value, d.applied.source, d.applied.unverified) }
            }
            // With record = true, the same write-block, backup and license checks apply as for a
            // manual write.
            writeValues(items, REWRITE, record = true)
        }
    }

    /** «Это нормально»: значения дрона становятся применёнными. */
    fun accept() {
        launch {
            val key = storageKey ?: error(Strings.get("дрон не подключён"))
            // divergences is computed once, so the count in the message matches the entries saved.
            val found = divergences
            val time = now()
            // Each divergent parameter's current drone value replaces its applied entry, with
            // source ACCEPTED and unverified set to false. Other applied values stay as they were.
            val applied = appliedValues + found.associate { it.name to Measurement(it.current, ACCEPTED, false, time) }
            repository.saveAssignments(key, applied)
            appliedValues = applied
            notify(Strings.format("Расхождений принято: %d", found.size))
        }
    }

    /**
     * Only a demo connection has a responder whose values can be changed directly.
     */
    val isImitationAvailable: Boolean get() = isDemo

    /** Демо: DJI Fly сбросил записанные параметры; значения перечитываются из демо-дрона. */
    fun startImitation() {
        launch {
            // Without a demo drone, the job ends silently.
            val demo = demoDrone ?: return@launch
            val c = requireClient()
            val names = appliedValues.keys.mapNotNull { paramFor(it) }
            // Each applied parameter found in a table is passed to responder.reset with its
            // applied value. All of them are then re-read through the normal client, so values
            // shows what the demo now returns.
            for (p in names) demo.responder.reset(p.fullName, appliedValues.getValue(p.fullName).value)
            for (p in names) readValue(c, p)?.let { values = values + (p.fullName to it) }
            notify(Strings.get("Демо: DJI Fly сбросил параметры"))
        }
    }

    /** Время записи для показа: «дд.ММ.гггг чч:мм». */
    fun formatTime(time: String): String =
        runCatching { LocalDateTime.parse(time, TIME).format(SHOWN) }.getOrDefault(time)

    // ---------------- профили ----------------

    /** Профили каталога и свои. */
    fun profiles(): List<Profile> = catalog.profiles + profileRepository.loadProfiles()

    /** Подходит ли профиль этому дрону; null — ни снимка, ни модели. */
    fun checkProfile(profile: Profile): Applicability? =
        (snapshotParams ?: modelParams)?.let { ru.valnodex.dron.checkProfile(profile, it) }

    // ---------------- общее ----------------

    private fun requireClient(): DroneClient = client ?: error(Strings.get("дрон не подключён"))

    // The serial number goes into the journal masked, as the support report shows it.
    private fun droneLabel(): String =
        listOfNotNull(droneInfo?.nazvanie, device?.serialNumber?.let(DroneTexts::abbreviate)).joinToString(" ").ifEmpty { chanel }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun errorText(e: Throwable): String = e.message ?: e.javaClass.simpleName

    // Одна операция за раз, в рабочем потоке; ошибка — в строку состояния.
    private fun launch(job: () -> Unit): Boolean {
        // The check and the flag are set in one locked step, so two callers cannot both start a
        // job. A busy session returns false and the job is dropped, not queued.
        synchronized(lock) {
            if (isBusy) return false
            isBusy = true
        }
        worker.execute {
            try {
                job()
            } catch (e: Throwable) {
                // The port went away: the drone is gone, so auto-connect may take it again.
                if (e is ConnectFailedException) closeLink()
                // Errors never leave the worker thread; they end up in the status line.
                notify(errorText(e), true)
            } finally {
                // Cleared in finally, so the session becomes free again after either success or
                // failure.
                isBusy = false
            }
        }
        // true only means the job was queued, not that it succeeded.
        return true
    }

    companion object {
        /**
         * The upper bound on how many fingerprint tables attach asks for.
         */
        private const val MAX_TABLES = 16
        /**
         * How long sendRemoteFrames waits for the remote's answer before closing the port.
         */
        private const val REMOTE_ANSWER_MS = 300L
        private const val MANUAL = "Запись"
        private const val ROLLBACK = "Откат"
        private const val ACCEPTED = "Принято как есть"
        // Журнал — данные: его поля пишутся по-русски при любом языке интерфейса.
        private const val CONNECT = "Подключение"
        private const val SNAPSHOT = "Снимок"
        private const val BACKUP = "Бэкап"
        private const val REWRITE = "Применить заново"
        private const val DEMO = "демо"
        /**
         * The format of applied-value times from now(); formatTime parses it back, and falls back
         * to the raw text if parsing fails.
         */
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        /**
         * Includes milliseconds, matching the precision stamp() keeps.
         */
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS")

        private fun now(): String = LocalDateTime.now().format(TIME)
        /**
         * Being in the companion object, this value is shared by every Session in the process.
         */
        private var lastStamp: LocalDateTime = LocalDateTime.MIN

        // Имя файла снимка или бэкапа: строго растёт, даже когда два берут в одну миллисекунду
        // (одинаковое имя затёрло бы прежний бэкап).
        @Synchronized
        private fun stamp(): String {
            // Cuts the time down to whole milliseconds, the finest unit STAMP prints.
            val t = LocalDateTime.now().let { it.withNano(it.nano / 1_000_000 * 1_000_000) }
            // Example: two calls both at 12:00:00.123 give names ending in 123 and 124. A clock
            // that moves backwards also gets lastStamp plus 1 ms.
            lastStamp = if (t > lastStamp) t else lastStamp.plusNanos(1_000_000)
            return lastStamp.format(STAMP)
        }
        /**
         * Drops everything that is not a letter or digit; for example, "AB-12 34" gives "AB1234".
         */
        private fun safeKeyPart(s: String): String = s.filter { it.isLetterOrDigit() }.ifEmpty { "bez-serijnika" }

        /** Источник записи для профиля — его видно в журнале и в расхождениях. */
        fun profileSource(name: String): String = "профиль «$name»"
    }

    // The members above in the call forms some screens use (`seans.isBusy()`, `session.busy`, …).
    fun favorites(): FavoritesStore = favorites
    /**
     * Each alias only returns the member it names, adding no checks of its own.
     */
    fun journal(): ActionLog = journal
    fun profile(): CatalogData = catalog
    val profile: CatalogData get() = catalog
    val locale: CatalogData get() = catalog
    fun title(): CatalogData = catalog
    fun labelContext(): CatalogData = catalog
    fun values(): Map<String, Double> = values
    fun currentValues(): Map<String, Double> = values
    val readParams: Map<String, Double> get() = values
    fun connection(): DroneDevice? = device
    @JvmName("isBusyNow") fun isBusy(): Boolean = isBusy
    val busy: Boolean get() = isBusy
    fun canWrite(): Boolean = canWrite
    /**
     * canRewrite gives exactly the same answer as canWrite.
     */
    fun canRewrite(): Boolean = canWrite
    fun writeBlockReason(): String? = writeBlockReason
    fun lockMessage(): String? = writeBlockReason
    val writeBlockedReason: String? get() = writeBlockReason
    fun beginWrite(): Boolean = prepareWrite()
    /**
     * isReady goes through prepareWrite, so calling it can raise the license overlay.
     */
    fun isReady(): Boolean = prepareWrite()
    fun operationResult(): WriteReport? = lastWrite
    fun items(): List<ParamChange> = divergences
    /** The values to write again: what SkyTune wrote, by parameter name. */
    fun params(): Map<String, Double> = divergences.associate { it.name to it.applied.value }
    fun pendingParams(): Map<String, Measurement> = appliedValues
    /**
     * Renamed for the same JVM getter clash as isBusy.
     */
    @JvmName("isImitationAvailableNow") fun isImitationAvailable(): Boolean = isImitationAvailable
    fun statusOf(profile: Profile): Applicability? = checkProfile(profile)
}
