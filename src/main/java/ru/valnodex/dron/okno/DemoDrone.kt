/*
 * Simulates a drone in memory for the demo transport. DemoDrone takes written bytes, cuts them
 * into frames with a shared FrameSplitter and hands each frame to DroneResponder; replies wait in
 * a queue until read takes them out. DroneResponder keeps a map of current values, seeded from the
 * model's factory values. It answers flight-controller commands (unlock, table fingerprints, item
 * descriptions, get, set), the serial-number command loaded from a bundled TSV, and battery
 * commands from a fixed map. Its public methods are synchronized on the responder, so valueOf and
 * reset can run on another thread while write is answering frames.
 */
package ru.valnodex.dron.okno

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.math.roundToLong
import ru.valnodex.dron.Model
import ru.valnodex.dron.ByteUtils
import ru.valnodex.dron.ConnectFailedException
import ru.valnodex.dron.Fingerprint
import ru.valnodex.dron.FrameSplitter
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.Protocol
import ru.valnodex.dron.Transport
import ru.valnodex.dron.ValueCodec
import ru.valnodex.dron.isClose

/**
 * Команда «серийный номер» полётника. Код её не называет, поэтому она — данные:
 * `/dannye/modeli/serijnik.tsv` (набор команд, команда в hex, данные запроса в hex или «-»).
 * Ответ: байт состояния 0, затем серийный номер ASCII.
 */
class SerialNumberCommand(val cmdSet: Int, val cmdId: Int, val payload: ByteArray) {
    companion object {
        /**
         * Parsed once, on first access. A missing resource fails through error, and a file with no
         * data row makes first throw NoSuchElementException.
         */
        val instance: SerialNumberCommand by lazy {
            val text = SerialNumberCommand::class.java.getResourceAsStream("/dannye/modeli/serijnik.tsv")
                ?.use { it.readBytes().decodeToString() }
                ?: error("нет встроенного файла modeli/serijnik.tsv")
            // The data row is the first line that is not blank, not a # comment and not the header
            // starting with "nabor" and a tab. Its tab-separated columns are command set, command
            // id and request payload.
            val row = text.lines().first { it.isNotBlank() && !it.startsWith("#") && !it.startsWith("nabor\t") }.split('\t')
            // All columns are hex. The payload is read two characters per byte, so "0a1b" gives
            // bytes 0x0A and 0x1B, while "-" gives an empty payload.
            SerialNumberCommand(
                row[0].trim().toInt(16),
                row[1].trim().toInt(16),
                row[2].trim().takeIf { it != "-" }?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray() ?: ByteArray(0),
            )
        }
    }
}

/**
 * Дрон модели [model] в памяти: отвечает на кадры полётника (разблокировка, отпечатки таблиц,
 * описания, чтение и запись значений, серийный номер) и батареи через слой кадров программы.
 * Значения — заводские из таблицы модели; записанное хранится. [battery] — ответы блоков
 * батареи 1–4; без них батарея отказывает.
 */
class DroneResponder(
    val model: Model,
    val serial: String,
    private val battery: Map<Int, ByteArray> = emptyMap(),
) {
    private val params: List<ParamInfo> = model.tablica.params
    /**
     * Insertion order follows the model's parameters. Values are keyed by fullName, so two
     * parameters with the same name share one entry, and the later one wins.
     */
    private val values: MutableMap<String, Double> = params.associateTo(LinkedHashMap()) { it.fullName to it.factoryValue }

    /** Таблицы по порядку: отпечатки модели, иначе по номерам таблиц в её строках. */
    val tables: List<Fingerprint> =
        if (model.prints.isNotEmpty()) {
            // With prints, table numbers are list positions 0, 1, 2 and so on. A print with a null
            // crc gets the CRC computed from that table's names.
            model.prints.mapIndexed { table, (crc, count) -> Fingerprint(table, crc ?: crcOf(table), count) }
        } else {
            // Without prints there is one fingerprint per distinct table number, ascending. For
            // example, parameters in tables 2, 0, 2 give table 0 with count 1 and table 2 with
            // count 2.
            params.map { it.table }.distinct().sorted().map { t -> Fingerprint(t, crcOf(t), params.count { it.table == t }) }
        }

    /**
     * CRC32 over the UTF-8 bytes of each fullName in the table, in list order, with no separators.
     * A table with no parameters gives 0.
     */
    private fun crcOf(table: Int): Long =
        CRC32().apply { params.filter { it.table == table }.forEach { update(it.fullName.toByteArray()) } }.value

    /**
     * Shares the responder's lock with answer, so it never reads a value in the middle of a SET.
     */
    @Synchronized
    fun valueOf(name: String): Double? = values[name]

    /** Как будто значение сбросили снаружи: заводское, а если оно равно [applied] — предел. */
    @Synchronized
    fun reset(name: String, applied: Double) {
        // Names the model does not have are ignored.
        val p = params.firstOrNull { it.fullName == name } ?: return
        // Takes the first of factory, min and max that differs from applied, so the value visibly
        // changes. For example, factory 5, min 0, max 10 with applied 5 gives 0. If all three
        // match applied, the factory value is kept.
        values[name] = listOf(p.factoryValue, p.minValue, p.maxValue).firstOrNull { !isClose(it, applied) } ?: p.factoryValue
    }

    /** Ответ на один кадр; null — кадр не наш или команда неизвестна (дрон молчит). */
    @Synchronized
    fun answer(frame: ByteArray): ByteArray? {
        val f = Protocol.parseFrame(frame)
        // Replies and frames that fail validation are never answered.
        if (!f.isValid || f.isReply) return null
        val body = reply(f.cmdSet, f.cmdId, f.payload) ?: return null
        // Receiver and sender are swapped, and the command set, id and seq of the request are
        // echoed so the reply can be matched to it.
        return Protocol.buildFrame(f.receiver, f.sender, f.cmdSet, f.cmdId, 0x80, body, f.seq)
    }

    private fun reply(cmdSet: Int, cmdId: Int, p: ByteArray): ByteArray? {
        // Checked before the command-set dispatch, so this command is answered even if its set
        // equals one of the sets below.
        val serialCmd = SerialNumberCommand.instance
        // Status byte 0, then the serial as ASCII. The US-ASCII encoder replaces characters
        // outside ASCII.
        if (cmdSet == serialCmd.cmdSet && cmdId == serialCmd.cmdId) return byteArrayOf(0) + serial.toByteArray(Charsets.US_ASCII)
        // Every battery command gets an answer: the configured block or REFUSED, never silence.
        if (cmdSet == BATTERY_SET) return battery[cmdId] ?: REFUSED
        if (cmdSet != FC_SET) return null
        return when (cmdId) {
            UNLOCK -> byteArrayOf(0)
            TABLE -> {
                // The table number sits in payload bytes 0–1. A payload shorter than 2 bytes or an
                // unknown table gets REFUSED. The reply is OK, the table as 16 bits, then CRC and
                // count as 32 bits each.
                val t = tables.firstOrNull { p.size >= 2 && it.table == ByteUtils.readU16(p, 0) } ?: return REFUSED
                OK + ByteUtils.toBytes16(t.table) + ByteUtils.toBytes32(t.crc) + ByteUtils.toBytes32(t.count)
            }
            ITEM -> {
                // The description request carries the index at byte 2. After OK come table, index,
                // type and byte size (0 when the codec has none), then factory, min and max at 4
                // bytes each, then the name ended by a 0 byte.
                val item = find(p, 2) ?: return REFUSED
                OK + ByteUtils.toBytes16(item.table) + ByteUtils.toBytes16(item.index) + ByteUtils.toBytes16(item.type) +
                    ByteUtils.toBytes16(ValueCodec.byteSize(item.type) ?: 0) +
                    limit(item.type, item.factoryValue) + limit(item.type, item.minValue) + limit(item.type, item.maxValue) +
                    item.fullName.toByteArray() + byteArrayOf(0)
            }
            GET -> {
                // GET and SET carry the index at byte 4, so find requires at least 6 payload
                // bytes.
                val item = find(p, 4) ?: return REFUSED
                // values holds every fullName in params, so getValue does not throw here. A type
                // the codec cannot encode gets REFUSED.
                val bytes = ValueCodec.encode(item.type, values.getValue(item.fullName)) ?: return REFUSED
                HEADER + bytes
            }
            SET -> {
                val item = find(p, 4) ?: return REFUSED
                // Everything after the first 6 payload bytes is the value, and the reply echoes
                // the same bytes after HEADER.
                val blob = p.copyOfRange(6, p.size)
                // Undecodable bytes get REFUSED, and the stored value stays unchanged.
                val v = ValueCodec.decode(item.type, blob) ?: return REFUSED
                values[item.fullName] = v
                HEADER + blob
            }
            else -> null
        }
    }

    // Таблица в байтах 0–1, номер параметра — с [indexAt].
    private fun find(p: ByteArray, indexAt: Int): ParamInfo? {
        // Both fields are 16-bit, so the payload must reach indexAt + 2 bytes. For example,
        // indexAt 4 needs 6.
        if (p.size < indexAt + 2) return null
        val table = ByteUtils.readU16(p, 0)
        val index = ByteUtils.readU16(p, indexAt)
        // A linear scan; the first parameter matching both table and index wins.
        return params.firstOrNull { it.table == table && it.index == index }
    }

    // Заводское значение и пределы в описании: 4 байта, float для 8 и 9, иначе целое.
    private fun limit(type: Int, v: Double): ByteArray =
        if (type == 8 || type == 9) ByteUtils.toBytes32(v.toFloat().toRawBits())
        else ByteUtils.toBytes32(v.roundToLong().toInt())

    private companion object {
        const val FC_SET = 3
        const val BATTERY_SET = 13
        const val UNLOCK = 0xDF
        const val TABLE = 0xE0
        const val ITEM = 0xE1
        const val GET = 0xE2
        const val SET = 0xE3
        // OK and REFUSED are two-byte status prefixes that differ only in the first byte.
        val OK = byteArrayOf(0, 0)
        // Six zero bytes put in front of GET and SET values.
        val HEADER = ByteArray(6)
        val REFUSED = byteArrayOf(1, 0)
    }
}

/**
 * Демо-дрон: канал в памяти до [responder]. Кадры никуда не уходят — складываются в [sink].
 */
class DemoDrone(val responder: DroneResponder, private val sink: ChunkBuffer? = null) : Transport {
    /**
     * One splitter serves all writes. It is locked during split, so concurrent writes never
     * interleave their input into it.
     */
    private val splitter = FrameSplitter()
    /**
     * An unbounded queue: write fills it with replies in frame order, and read drains it.
     */
    private val replies = LinkedBlockingQueue<ByteArray>()
    /**
     * Volatile, so a close on one thread is seen by writers and readers on others.
     */
    @Volatile
    private var closed = false

    override fun write(data: ByteArray) {
        // After close, a write fails the same way as a port that was unplugged.
        if (closed) throw ConnectFailedException(Strings.format("порт %s отключился", Strings.get("демо-дрон")))
        // The sink gets a copy, so a caller that reuses its buffer cannot change what was
        // recorded.
        sink?.write(data.copyOf())
        synchronized(splitter) {
            // Frames the responder ignores add nothing to the queue.
            for (frame in splitter.split(data)) responder.answer(frame)?.let(replies::put)
        }
    }

    override fun read(timeoutMs: Long): ByteArray {
        if (closed) return ByteArray(0)
        // Negative timeouts count as 0. An empty array means no reply arrived within the timeout.
        return replies.poll(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS) ?: ByteArray(0)
    }

    override fun close() {
        // Only sets the flag: queued replies stay, but read returns empty from now on.
        closed = true
    }
}
