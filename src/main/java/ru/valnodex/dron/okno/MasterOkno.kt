/*
 * Renders a first-run wizard as a card with a header, a scrolling body and a row of buttons, and
 * also provides a language picker that the wizard can show. The wizard keeps one remembered step
 * index. The back and next buttons change that index, and each recomposition rebuilds the step
 * list and picks the current step from it. Each step's flags decide whether the language picker or
 * the connection panel appears in the body. The callbacks are only passed on: ports and check go
 * to masterConnection, while onOpenState and onClose go to the final-step or skip buttons.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Смена языка. */
@Composable
fun languageSwitcher(settings: AppSettings?, tag: String = "yazyk") {
    // The lambda is remembered per settings instance, so choiceGroup gets the same callback on
    // every recomposition until settings changes.
    val switcher: (String) -> Unit = remember(settings) {
        { code ->
            val language = Language.fromCode(code)
            // Language.fromCode returns null for a code it cannot resolve, and that code is
            // ignored, so the saved language stays as it was.
            if (language != null) LanguageManager.saveLanguage(language, settings)
        }
    }
    // There is one option per Language entry, given as a (kod, nazvanie) pair, and the selected
    // option is the kod of LanguageManager.language.
    choiceGroup(
        Language.entries.map { it.kod to it.nazvanie },
        LanguageManager.language.kod,
        switcher,
        tag,
    )
}

/** Мастер первого запуска. [onClose] вызывается при пропуске и завершении. */
@Composable
fun masterWindow(
    settings: AppSettings?,
    ports: () -> List<PortInfo>,
    check: (List<PortInfo>) -> List<CheckResult>,
    onOpenState: () -> Unit,
    onClose: () -> Unit,
) {
    val steps = buildSteps(DeviceType.KOMPYUTER)
    // The wizard starts at the first step, and the buttons below keep the index between 0 and
    // steps.lastIndex.
    var step by remember { mutableStateOf(0) }
    // coerceIn keeps the lookup in bounds if step ever falls outside the list: for example, step 5
    // with four steps reads steps[3].
    val current = steps[step.coerceIn(0, steps.lastIndex)]
    // This is true on the final step, where the Skip and Next buttons are replaced by Open state
    // and Done.
    val last = step >= steps.lastIndex
    InfoCard(
        Modifier.fillMaxWidth(0.62f).widthIn(max = 760.dp).heightIn(max = 640.dp)
            .testTag("okno-master"),
        scrollable = false,
    ) {
        /*
         * заголовок [значок · шаг из N · название]
         * с точками прогресса
         */
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            drawIcon("znachki/" + current.icon, size = 56.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The step number is shown one-based, so step 0 of four steps reads "Шаг 1 из 4".
                Text(
                    Strings.format(
                        "Шаг %d из %d", step + 1, steps.size,
                    ),
                    modifier = Modifier.testTag("master-shag"),
                    color = AppColors.textSecondary, fontSize = 13.sp,
                )
                Text(
                    current.title,
                    modifier = Modifier.testTag("master-zagolovok"),
                    color = AppColors.textPrimary,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // There is one dot per step, and only the dot at the current index is highlighted.
                for (index in steps.indices) {
                    Box(
                        Modifier.size(8.dp).clip(CircleShape).background(
                            if (index == step) AppColors.accent else AppColors.border,
                        ),
                    )
                }
            }
        }
        // Only this column scrolls, because the card has scrollable = false. The header and
        // buttons stay visible, and weight(1f) gives the body the remaining height.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start) {
            for (line in current.lines) {
                Text(line, color = AppColors.textPrimary)
            }
            if (current.showLanguage) languageSwitcher(settings)
            // The trailing lambda passed to masterConnection is empty, so nothing here responds to
            // it.
            if (current.showConnection) masterConnection(ports, check) {}
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button is disabled on the first step, so step cannot go below 0.
            outlinedButton(
                { step -= 1 }, Modifier.testTag("master-nazad"), enabled = step > 0,
                content = MasterOknoSingletons.lambdaBack,
            )
            Spacer(Modifier.weight(1f))
            if (last) {
                outlinedButton(
                    onOpenState, Modifier.testTag("master-sostoyanie"),
                    content = MasterOknoSingletons.lambdaOpenState,
                )
                filledButton(onClose, Modifier.testTag("master-gotovo"), content = MasterOknoSingletons.lambdaDone)
            } else {
                // Skip closes the wizard through the same onClose callback that Done uses.
                outlinedButton(
                    onClose, Modifier.testTag("master-propustit"),
                    content = MasterOknoSingletons.lambdaSkip,
                )
                // Next appears only before the last step, so step cannot go past lastIndex.
                filledButton({ step += 1 }, Modifier.testTag("master-dalee"), content = MasterOknoSingletons.lambdaNext)
            }
        }
    }
}
