/*
 * Renders a card of parameters whose value in the drone no longer matches what was last written,
 * with actions to write them again or accept the current values, plus a separate button that
 * starts an imitation. Every value is read from the Session on each composition. The only local
 * state is a step counter that moves the rewrite action through one or two confirmation dialogs
 * before Session.rewrite runs. The imitation button hides whenever the session reports
 * divergences, so the two appear together only if the Session's lists change between their reads.
 * Small extensions at the end adapt ParamChange and Measurement to the forms this panel calls.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valnodex.dron.Applicability
import ru.valnodex.dron.AttentionFilter
import ru.valnodex.dron.Measurement
import ru.valnodex.dron.ParamChange

/**
 * Панель разошедшихся параметров с кнопками «применить заново» и
 * «принять текущее», а также кнопка имитации DJI Fly.
 */

@Composable
fun PlashkaRashozhdenij(seans: Session) {
    val rashozhdeniya = seans.items()
    // The early return comes before remember, so the step counter leaves composition with the
    // panel; when divergences appear again the flow restarts at step 0.
    if (rashozhdeniya.isEmpty()) return
    // Kept only in this composition, not in Session, so an open confirmation is lost if the panel
    // is removed.
    val nuzhnoPodtverdit = remember { mutableStateOf(0) }
    // The parameter set to write: its size is shown in the first dialog, emptiness disables the
    // rewrite button, and AttentionFilter scans it for the warning banner.
    val sostoyanie = seans.params()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(PaletteSingletons.instance.background())
            .border(1.dp, PaletteSingletons.instance.border().copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(16.dp)
            .testTag("plashka-rashozhdenij"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            drawIcon(name = "znachki/preduprezhdenie", 40.dp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Strings.get("Параметры изменились с последнего применения"), color = PaletteSingletons.instance.textPrimary(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(Strings.get("Обычно так делает DJI Fly: при подключении он перезаписывает часть настроек. Ниже — что SkyTune записал и что в дроне сейчас."), color = PaletteSingletons.instance.textSecondary(), fontSize = 13.sp)
            }
        }
        // At most six rows are drawn; semantics(true) merges each row's texts into one
        // accessibility node, and the testTag uses the parameter name.
        for (r in rashozhdeniya.take(6)) Row(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(PaletteSingletons.instance.cardBackground())
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("rashozhdenie-${r.key()}")
            .semantics(true) {},
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ParamFormatter.format(seans.title(), r.key()), color = PaletteSingletons.instance.textPrimary(), fontWeight = FontWeight.Medium)
                Text(Strings.get("записано: %s, %s", seans.formatTime(r.applied.time), Strings.get(r.applied.source)), color = AppColors.textSecondary, fontSize = 12.sp)
            }
            // Left side is the value last written, right side is the value now in the drone.
            Text(Strings.get("было %s → стало %s", NumberFormatter.format(r.written().value()), NumberFormatter.format(r.current())), color = PaletteSingletons.instance.textPrimary(), fontWeight = FontWeight.Bold)
        }
        // Counts the rows cut off above, e.g. 9 divergences show six rows and "…и ещё 3".
        if (rashozhdeniya.size > 6) Text(Strings.get("…и ещё %d", rashozhdeniya.size - 6), color = PaletteSingletons.instance.textSecondary(), fontSize = 13.sp)
        // The banner appears as soon as the filter returns any entry from the parameter set.
        if (AttentionFilter.filter(sostoyanie).isNotEmpty()) warningBanner(attiWarning(), "preduprezhdenie-atti")
        // Shown only when the session returns a non-null lock reason.
        seans.lockMessage()?.let { сообщение -> Text(Strings.get("Запись заблокирована: %s.", сообщение), color = PaletteSingletons.instance.warningColor()) }
        // 0 — кнопки, 1 — подтверждение перезаписи, 2 — подтверждение значений из непроверенного профиля
        when (nuzhnoPodtverdit.value) {
            0 -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Enabled only when writing is allowed, there is something to write and no
                // operation is running; a click while isReady is false leaves the step at 0 and
                // does nothing.
                filledButton(enabled = seans.canRewrite() && sostoyanie.isNotEmpty() && !seans.isBusy(), onClick = {
                    if (seans.isReady()) {
                        nuzhnoPodtverdit.value = 1
                    }
                }, modifier = Modifier.testTag("primenit-zanovo")) {
                    drawRewriteIcon()
                }
                // Accepting the current values goes straight to the session with no confirmation
                // step.
                outlinedButton(enabled = !seans.isBusy(), onClick = { seans.accept() }, modifier = Modifier.testTag("prinyat-tekushchee")) {
                    drawAcceptCurrentIcon()
                }
            }
            1 -> confirmDialog(
                text = Strings.get("Параметров к записи: %d. Записать заново по одному с перечитыванием?", sostoyanie.size),
                confirmLabel = null,
                onConfirm = {
                    if (seans.hasUnverifiedProfileValues()) {
                        // Values from an unverified profile need a second, explicit confirmation
                        // before any write.
                        nuzhnoPodtverdit.value = 2
                    } else {
                        // Step is reset before rewrite so the buttons return while the write runs.
                        nuzhnoPodtverdit.value = 0
                        seans.rewrite()
                    }
                },
                onDismiss = { nuzhnoPodtverdit.value = 0 },
            )
            else -> confirmDialog(
                text = Strings.get("Среди значений есть из профиля, не проверенного на живом дроне. Точно писать?"),
                confirmLabel = "точно",
                onConfirm = {
                    nuzhnoPodtverdit.value = 0
                    seans.rewrite()
                },
                onDismiss = { nuzhnoPodtverdit.value = 0 },
            )
        }
    }
}

@Composable
fun KnopkaImitaciiDjiFly(seans: Session) {
    // The button needs the imitation to be available.
    if (!seans.isImitationAvailable()) return
    // It also needs pending parameters and no divergences, so it is hidden while the divergence
    // panel is shown.
    if (seans.pendingParams().isEmpty() || seans.items().isNotEmpty()) return
    outlinedButton(onClick = { seans.startImitation() }, modifier = Modifier.testTag("imitirovat-dji-fly").padding(top = 2.dp), enabled = !seans.isBusy()) {
        drawDemoIcon()
    }
}

// A divergence and its texts under the call forms this panel uses.
private fun ParamChange.key(): String = name
/**
 * Maps the recorded write to the "было" side of a row.
 */
private fun ParamChange.written(): Measurement = applied
/**
 * The drone's present value, the "стало" side of a row.
 */
private fun ParamChange.current(): Double = current
private fun Measurement.value(): Double = value

/** Names for the screens: a parameter's shown name, a profile's fit line. */
internal object ParamFormatter {
    /**
     * Both overloads delegate to DroneTexts: this one resolves a parameter's display name against
     * the catalog.
     */
    fun format(catalog: CatalogData, name: String): String = DroneTexts.resolveName(catalog, name)
    /**
     * Accepts a null check and passes it unchanged to describeFit.
     */
    fun format(check: Applicability?): String = DroneTexts.describeFit(check)
}
