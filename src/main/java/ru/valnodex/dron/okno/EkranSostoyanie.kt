package ru.valnodex.dron.okno

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valnodex.dron.BatteryData
import ru.valnodex.dron.formatNumber

/**
 * Состояние дрона: снимок и бэкап, расхождения с записанным, батарея, отправка таблицы
 * неизвестной модели и таблица параметров «сейчас / завод / пределы».
 */
@Composable
fun drawScreen(session: Session, onScreen: (MenuSection) -> Unit = {}) {
    if (session.device == null) {
        InfoCard(Modifier.fillMaxWidth()) {
            emptyState(
                icon = "usb",
                title = Strings.get("Нет подключения"),
                text = Strings.get("Подключите свой дрон по USB или демо-дрон — здесь появятся ключевые параметры: сейчас, завод и пределы."),
                actionLabel = Strings.get("К подключению"),
                onAction = { onScreen(MenuSection.PODKLYUCHENIE) },
            )
        }
        return
    }
    val params = session.snapshotParams
    val entries = remember(params, LanguageManager.language) {
        params?.params.orEmpty().associate { it.fullName to ParamFormatter.format(session.catalog, it.fullName) }.entries.toList()
    }
    // One scrolling column: the cards above, then the whole table in its card.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            InfoCard(
                Modifier.fillMaxWidth(),
                title = session.droneInfo?.nazvanie ?: Strings.get("Неизвестная модель дрона"),
                body = Strings.get("Снимок только читает дрон, бэкап нужен перед записью"),
                tag = "dron",
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    outlinedButton({ session.takeSnapshot() }, Modifier.testTag("snyat-snimok"), !session.isBusy, EkranSostoyanieSingletons.cameraButtonSlot)
                    filledButton({ session.makeBackup() }, Modifier.testTag("sdelat-bekap"), session.snapshot != null && !session.isBusy, EkranSostoyanieSingletons.backupButtonSlot)
                    KnopkaImitaciiDjiFly(session)
                }
            }
        }
        if (session.droneInfo == null && params != null) item { SendCard(session) }
        item { PlashkaRashozhdenij(session) }
        session.battery?.let { item { BatteryCard(it) } }
        item {
            val scope = this
            InfoCard(Modifier.fillMaxWidth().testTag("tablica-sostoyaniya")) {
                if (params == null) {
                    emptyState(
                        icon = "tablica",
                        title = Strings.get("Снимка ещё нет"),
                        text = Strings.get("Снимок — только чтение: программа узнаёт у дрона список параметров и их пределы. Нажмите «Снять снимок»."),
                    )
                    return@InfoCard
                }
                val row = EntryItemContent(entries, params, session)
                Column {
                    EkranSostoyanieSingletons.tableHeaderSlot(scope)
                    for (i in entries.indices) row(scope, i)
                }
            }
        }
    }
}

// Неизвестная модель: таблицу можно отправить разработчику; текст — по состоянию отправки.
@Composable
private fun SendCard(session: Session) {
    val state = session.sendState
    val text = when (state) {
        SendState.Nichego -> "Этот дрон пока не в базе. Нажмите кнопку, чтобы мы добавили его в ближайшем обновлении."
        SendState.Otpravlyayu -> "Отправляем параметры разработчику…"
        SendState.Otpravleno -> "Мы получили параметры вашего дрона и добавим модель в ближайшем обновлении."
        SendState.Oshibka -> "Не удалось отправить параметры"
    }
    InfoCard(Modifier.fillMaxWidth(), title = Strings.get("Отправка параметров"), body = Strings.get(text), tag = "svyaz") {
        if (state != SendState.Otpravleno) {
            filledButton(
                { session.sendParameters() },
                Modifier.testTag("otpravit-parametry"),
                state != SendState.Otpravlyayu && !session.isBusy,
                EkranSostoyanieSingletons.paramsButtonSlot,
            )
        }
    }
}

// Заряд, напряжение и температура — строкой; циклы, здоровье (полная ёмкость от паспортной)
// и разброс напряжений банок — плитками в ряд.
@Composable
private fun BatteryCard(b: BatteryData) {
    val summary = listOfNotNull(
        b.remainingChargeCapacityPercent?.let { "$it %" },
        b.voltageMv?.let { Strings.format("%s В", formatNumber(it / 1000.0)) },
        b.temperatureCelsius?.let { "${formatNumber(it)} °C" },
        b.extraText,
    ).joinToString(" · ")
    val health = b.fullChargeCapacityMah?.let { full -> b.designCapacityMah?.takeIf { it > 0 }?.let { full * 100 / it } }
    val spread = b.cellVoltagesMv.takeIf { it.size >= 2 }?.let { it.max() - it.min() }
    InfoCard(Modifier.fillMaxWidth().testTag("batareya"), title = Strings.get("Батарея"), body = summary, tag = "batareya") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val cells = listOf(
                Strings.get("Циклы") to b.cycleCount?.toString(),
                Strings.get("Здоровье") to health?.let { "$it %" },
                Strings.get("Разброс банок") to spread?.let { Strings.format("%s мВ", it) },
            )
            for ((label, value) in cells) if (value != null) {
                Column(Modifier.weight(1f)) {
                    Text(label, color = AppColors.textSecondary, fontSize = 13.sp)
                    Text(value, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
