/*
 * Composes the licence screen from the current Session and DesktopActions: a status card, an
 * activation card with key entry, file loading and purchase, and two cards listing free and
 * licensed features. Session state decides which buttons are enabled and which hints appear.
 * Button clicks hand the key or the loaded file text back to the session, and failures go to its
 * notifications. A separate card tells the user a licence is required and leaves both of its
 * actions to the caller. KartaStatusa turns a DeviceStatus into an icon tag and an accent colour.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EkranLicenziya(seans: Session, dialogi: DesktopActions = DesktopActions.DesktopActionsImpl) {
    // The typed key is remembered across recompositions and starts empty, so it is lost when the
    // screen leaves composition.
    var keyText by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The card is passed null model and serial when there is no drone info or device, and
        // describeLicense receives them as they are.
        KartaStatusa(seans.licenseState, seans.droneInfo?.nazvanie, seans.device?.serialNumber)
        InfoCard(modifier = Modifier.fillMaxWidth(), title = Strings.get("Активация"), body = Strings.get("Для привязки нужен интернет один раз. Ключ навсегда остаётся на этом дроне и работает с любого компьютера и телефона."), tag = "svyazat") {
            // Input is cut to its first 30 characters, so a 35-character paste is stored as 30.
            OutlinedTextField(value = keyText, onValueChange = { keyText = it.take(30) }, modifier = Modifier.fillMaxWidth().testTag("klyuch-vvod"), label = LicenseScreenComposables.licenseKeyLabel, placeholder = LicenseScreenComposables.keyPlaceholder, singleLine = true)
            // Activation needs a real, connected drone that gave its serial number and no running
            // operation; the demo drone is always excluded.
            val ready = seans.device?.serialNumber != null && !seans.isDemo && !seans.isBusy
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A key made only of spaces keeps the button disabled. Otherwise the raw text,
                // untrimmed, is passed to storeLicenseKey.
                filledButton(onClick = { seans.storeLicenseKey(keyText) }, modifier = Modifier.testTag("aktivirovat"), enabled = ready && keyText.isNotBlank(), content = LicenseScreenComposables.activateButton)
                // Unlike activation, loading a file needs only an idle session, so it works with
                // no drone or with the demo drone. It passes 100_000 as the second argument. A
                // null result applies nothing, and an exception from opening becomes an error
                // notification with its message.
                outlinedButton(onClick = { runCatching { dialogi.otkrytTekst(Strings.get("Файл лицензии SkyTune"), 100_000) }.onSuccess { it?.let(seans::applyLicenseText) }.onFailure { seans.notify(Strings.get("Лицензия: %s", it.message), error = true) } }, modifier = Modifier.testTag("zagruzit-fajl"), enabled = !seans.isBusy, content = LicenseScreenComposables.loadFileButton)
                Kupit(dialogi)
            }
            // The device check comes first, so the demo hint appears only when a device is
            // present.
            if (seans.device == null) {
                Text(text = Strings.get("Сначала подключи дрон: ключ привязывается к его серийному номеру."), color = AppColors.textPrimary, fontSize = 13.sp)
            } else if (seans.isDemo) {
                Text(text = Strings.get("Демо-дрон лицензии не требует. Подключи настоящий дрон, чтобы привязать ключ."), color = AppColors.textPrimary, fontSize = 13.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Both feature cards share the row width equally through weight(1f).
            InfoCard(modifier = Modifier.weight(1f), title = Strings.get("Бесплатно"), tag = "uspeh", content = LicenseScreenComposables.checkPoints)
            InfoCard(modifier = Modifier.weight(1f), title = Strings.get("По лицензии"), tag = "licenziya-aktivna", content = LicenseScreenComposables.lockPoints)
        }
    }
}

/** Карточка статуса: иконка и цвет зависят от статуса. */
@Composable
private fun KartaStatusa(status: DeviceStatus, model: String?, serijnik: String?) {
    // Only the icon from describeLicense is overridden below, and title and subtitle go straight
    // into the card.
    val (labelIcon, title, subtitle) = DroneTexts.describeLicense(status, model, serijnik)
    val active = status is DeviceStatus.Licensed
    // For example, Demo gives active false and ready true, so the card takes labelIcon with the
    // idle colour.
    val ready = active || status == DeviceStatus.Demo
    // Licensed always gets its own icon, Demo uses the icon from describeLicense, and every other
    // status falls back to "shchit-net".
    val icon = when {
        active -> "shchit-ok"
        ready -> labelIcon
        else -> "shchit-net"
    }
    // A drone without a usable licence (none, no serial number, damaged or another drone's) gets
    // the warning colour; no drone and the demo drone use the idle colour.
    val color = when {
        active -> AppColors.success
        status == DeviceStatus.Absent || status == DeviceStatus.NoSerialPort || status == DeviceStatus.Damaged -> AppColors.warning
        else -> AppColors.idle
    }
    InfoCard(
        modifier = Modifier.fillMaxWidth().testTag("karta-statusa"),
        title = title,
        body = subtitle,
        tag = icon,
        accent = color,
        content = LicenseScreenComposables.statusDetails
    )
}

/**
 * Shows only the message and two buttons. Opening the licence screen or closing the card is left
 * to the callbacks.
 */
@Composable
fun OknoNuzhnaLicenziya(onLicenziya: () -> Unit, onZakryt: () -> Unit) {
    // The card takes half the available width.
    InfoCard(modifier = Modifier.fillMaxWidth(0.5f).testTag("okno-nuzhna-licenziya"), title = Strings.get("Нужна лицензия"), body = Strings.get("Запись в дрон открывается лицензией: одна лицензия — один дрон, навсегда. Читать, снимать и делать бэкапы можно без неё."), tag = "shchit-net", false) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            filledButton(onClick = onLicenziya, modifier = Modifier.testTag("licenziya-otkryt"), content = LicenseScreenComposables.openLicenseButton)
            outlinedButton(onClick = onZakryt, modifier = Modifier.testTag("licenziya-zakryt"), content = LicenseScreenComposables.closeButton)
        }
    }
}

/** Кнопка покупки, а пока адреса покупки нет — пояснение. */
@Composable
private fun Kupit(dialogi: DesktopActions) {
    // Turning an empty address into null lets one null check choose between the buy button and the
    // explanatory text.
    val url = ServerUrls.buyUrl().ifEmpty { null }
    if (url != null) {
        outlinedButton(onClick = { dialogi.openUrl(url) }, modifier = Modifier.testTag("kupit"), content = LicenseScreenComposables.buyButton)
    } else {
        Text(text = Strings.get("Покупка откроется после запуска сайта"), color = AppColors.textPrimary, fontSize = 13.sp, modifier = Modifier.testTag("kupit-poka-net"))
    }
}

/** Список пунктов с маркером перед каждым. */
@Composable
internal fun Spisok(punkty: List<String>, cvet: Color, markyor: String) {
    // Each item is translated through Strings.get, but the marker is drawn as given. An empty list
    // draws nothing.
    for (point in punkty) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = markyor, color = cvet, fontWeight = FontWeight.Bold)
            Text(text = Strings.get(point), color = AppColors.textSecondary)
        }
    }
}
