package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.valnodex.dron.RemoteKey
import ru.valnodex.dron.Protocol

/**
 * Кадры экрана «Пульт» — данные `/dannye/modeli/pult.tsv`: для модели (или любой, `*`) и действия —
 * получатель, набор команд, команда, данные и число кадров. Кадры строит общий слой кадров.
 */
object RemoteFrames {
    private class Row(val kod: String, val action: String, val receiver: Int, val cmdSet: Int, val cmdId: Int, val data: String, val count: Int)

    private val rows: List<Row> by lazy {
        val text = RemoteFrames::class.java.getResourceAsStream("/dannye/modeli/pult.tsv")
            ?.use { it.readBytes().decodeToString() }
            ?: error("нет встроенного файла modeli/pult.tsv")
        text.lines().filter { it.isNotBlank() && !it.startsWith("#") && !it.startsWith("kod\t") }.map { line ->
            val t = line.split('\t').map(String::trim)
            Row(t[0], t[1], t[2].toInt(16), t[3].toInt(16), t[4].toInt(16), t[5], t[6].toInt())
        }
    }

    @Volatile
    private var seq = 0

    /** Кадры действия [action] для модели [kod]; [serial] подставляется вместо `{serijnik}`. */
    fun build(kod: String, action: String, serial: String = ""): List<ByteArray> {
        val row = rows.firstOrNull { it.kod == kod && it.action == action }
            ?: rows.first { it.kod == "*" && it.action == action }
        val hex = row.data.takeIf { it != "-" } ?: ""
        val parts = hex.split("{serijnik}")
        val payload = parts.map { part -> part.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
            .reduce { a, b -> a + serial.toByteArray(Charsets.US_ASCII) + b }
        return List(row.count) {
            val frameSeq = synchronized(this) { seq.also { seq = (seq + 1) and 0xFFFF } }
            Protocol.buildFrame(PC, row.receiver, row.cmdSet, row.cmdId, 0x40, payload, frameSeq)
        }
    }

    /**
     * Почему кадры модели [code] сейчас не отправить; null — можно. Модель «в пульт» ждёт порт
     * пульта [remotePort], модель «в дрон» — подключённый дрон.
     */
    fun routeProblem(code: RemoteKey, remotePort: String?, droneConnected: Boolean): String? = when {
        code.pult && remotePort == null -> Strings.get("выбери порт пульта")
        !code.pult && !droneConnected -> Strings.get("для этой модели кадры идут в USB-C дрона: подключись к дрону")
        else -> null
    }

    /** Модель по коду или названию (без учёта регистра), затем по части названия. */
    fun findModel(codes: List<RemoteKey>, query: String): RemoteKey? {
        val q = query.trim()
        if (q.isEmpty()) return null
        return codes.firstOrNull { it.kod.equals(q, true) || it.nazvanie.equals(q, true) }
            ?: codes.firstOrNull { it.nazvanie.contains(q, true) }
    }

    private const val PC = 10
}

/** Пульт: режим FCC и сброс в CE, TCP-keepalive пульта, подсветка лучей и 4G-модем. */
@Composable
fun EkranPult(session: Session, ports: () -> List<PortInfo>) {
    var query by remember { mutableStateOf("") }
    var remotePort by remember { mutableStateOf<String?>(null) }
    var portList by remember { mutableStateOf(runCatching(ports).getOrDefault(emptyList())) }
    var serialText by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    val keepAlive = remember { mutableStateOf<TcpKeepAlive?>(null) }
    // Leaving the screen stops the keep-alive.
    DisposableEffect(Unit) { StateDisposer(keepAlive) }
    val code = RemoteFrames.findModel(session.catalog.codes, query)

    // Кадры действия уходят туда, куда велит таблица кодов; итог — в строку состояния.
    fun send(action: String, done: String, serial: String = "") {
        val c = code ?: return session.notify(Strings.get("модель не опознана"), true)
        RemoteFrames.routeProblem(c, remotePort, session.transport != null)?.let { return session.notify(it, true) }
        session.sendRemoteFrames(RemoteFrames.build(c.kod, action, serial), remotePort.takeIf { c.pult }, Strings.get(done))
    }
    fun sendWithSerial(action: String, done: String) {
        val serial = serialText.trim().ifEmpty { session.device?.serialNumber.orEmpty() }
        if (serial.isEmpty()) return session.notify(Strings.get("укажите серийный номер дрона или подключите дрон"), true)
        send(action, done, serial)
    }
    val free = !session.isBusy && code != null
    val toRemote = code?.pult == true

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Режим FCC: кадры в пульт или в дрон"), tag = "svyaz") {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().testTag("model-pulta"), label = PultScreenLambdas.modelNameLambda, singleLine = true)
            code?.let { Text(it.nazvanie + " · " + Strings.get(if (it.pult) "Пульт" else "Дрон"), color = AppColors.textSecondary) }
            if (toRemote) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (p in portList) chip(p.name == remotePort, p.name, { remotePort = p.name }, Modifier.testTag("port-pulta-${p.name}"))
                    outlinedButton({ portList = runCatching(ports).getOrDefault(emptyList()) }, Modifier.testTag("obnovit-porty-pulta"), content = EkranPodklyuchenieLambdas.refreshPorts)
                }
            }
            filledButton({ send("fcc", if (toRemote) "Кадры ушли в пульт. Повторять после каждого включения пульта." else "Кадры ушли в дрон. Если DJI Fly переподключится к дрону — отправить снова.") },
                Modifier.testTag("otpravit-fcc"), free, PultScreenLambdas.sendLambda)
        }
        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Сброс сигнала"), body = Strings.get("Сбросить в CE (завод)")) {
            outlinedButton({ send("ce", if (toRemote) "Заводской регион (CE) восстановлен в пульте." else "Заводской регион (CE) восстановлен в дроне.") },
                Modifier.testTag("sbros-ce"), free, PultScreenLambdas.resetLambda)
        }
        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Подсветка (LED)"), tag = "podsvetka") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                outlinedButton({ send("led-vkl", "Подсветка лучей включена.") }, Modifier.testTag("led-vkl"), free, PultScreenLambdas.ledOnLambda)
                outlinedButton({ send("led-vykl", "Подсветка лучей выключена.") }, Modifier.testTag("led-vykl"), free, PultScreenLambdas.ledOffLambda)
            }
        }
        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("4G-модем (Cellular Dongle)")) {
            OutlinedTextField(serialText, { serialText = it }, Modifier.fillMaxWidth().testTag("serijnik-4g"), label = PultScreenLambdas.serialNumberLambda,
                placeholder = { Text(session.device?.serialNumber.orEmpty()) }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                outlinedButton({ sendWithSerial("4g-vkl", "4G-модем включён (128 кадров отправлено).") }, Modifier.testTag("4g-vkl"), free, PultScreenLambdas.enable4gLambda)
                outlinedButton({ sendWithSerial("4g-vykl", "4G-модем выключен (128 кадров отправлено).") }, Modifier.testTag("4g-vykl"), free, PultScreenLambdas.disable4gLambda)
            }
        }
        InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Транспорт")) {
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth().testTag("ip-pulta"), label = PultScreenLambdas.ipAddressLambda, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                filledButton({ keepAlive.value = TcpKeepAlive(address.trim()).also { it.start() } }, Modifier.testTag("keepalive"),
                    keepAlive.value == null && address.isNotBlank()) { Text(Strings.get("Keepalive (2 с)")) }
                outlinedButton({ keepAlive.value?.stop(); keepAlive.value = null }, Modifier.testTag("keepalive-stop"), keepAlive.value != null) {
                    Text(Strings.get("Остановить Keepalive"))
                }
            }
        }
    }
}
