/*
 * Builds the desktop update section. A factory wires an update controller to a checker, a
 * downloader, an updates folder, the "windows" platform and a version supplier. The composable
 * reads the controller's current state and draws one branch per state. Its buttons call back into
 * the controller (startCheck, startDownload, cancel, tryInstall) or into desktop actions, so state
 * flows from the controller to the screen and user actions flow back. States that carry a release
 * share one card layout.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * A null cacheDir falls back to a "SkyTune" folder inside the JVM temp directory before
 * updatesDirOf derives the updates folder. The current version is passed as a function reference,
 * so the controller reads it only when it calls it.
 */
fun createUpdater(cacheDir:File?)= UpdateController(
    source=UpdateChecker(), downloader=UpdateDownloader(), updatesDir=UpdateUtils.updatesDirOf(cacheDir?:File(System.getProperty("java.io.tmpdir"),"SkyTune")), platform="windows", currentVersion=::getTitle)
/**
 * Divides by 1024² and keeps one decimal, e.g. 5_242_880 bytes gives "5.0 МБ" and 1_572_864 gives
 * "1.5 МБ".
 */
fun formatMegabytes(bytes: Long): String = Strings.get("%.1f МБ", bytes / (1024.0 * 1024.0))

private fun getTitle(): String = VersionInfo.version

@Composable
fun BlokObnovlenij(obnovitel: UpdateController, dialogi: DesktopActions) {
    // Copying the state into a local val lets every branch below smart-cast it to its subtype. It
    // also keeps all branches reading the same snapshot during this composition.
    val state = obnovitel.state
    // The check button stays disabled while a check or a download is running
    val busy = state is UpdateState.Checking || state is UpdateState.Downloading

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            outlinedButton(
                onClick = { obnovitel.startCheck() },
                modifier = Modifier.testTag("proverit-obnovleniya"),
                enabled = !busy
            ) {
                // The label changes only while checking; during a download the button is disabled
                // but keeps its normal label.
                Text(if (state is UpdateState.Checking) Strings.get("Проверяю…") else Strings.get("Проверить обновления"))
            }
        }

        when (state) {
            // These states add nothing below the check button.
            UpdateState.Idle, UpdateState.Checking -> Unit

            UpdateState.NotConfigured -> Text(
                Strings.get("Проверка обновлений заработает после запуска сайта программы."),
                color = AppColors.textSecondary,
                modifier = Modifier.testTag("obnovleniya-status")
            )

            UpdateState.UpToDate -> Text(
                Strings.get("Установлена последняя версия."),
                color = AppColors.success,
                modifier = Modifier.testTag("obnovleniya-status")
            )

            is UpdateState.Error -> {
                Text(
                    Strings.get("Не получилось: %s.", state.reason),
                    color = AppColors.error,
                    modifier = Modifier.testTag("obnovleniya-status")
                )
                // A retry download is offered only when the failed state still names the release.
                if (state.update != null) {
                    // The retry goes through the same startDownload call as the download button in
                    // the Available state.
                    filledButton(
                        onClick = { obnovitel.startDownload() },
                        modifier = Modifier.testTag("skachat-obnovlenie"),
                        content = ObnovleniyaOknoSingletons.downloadAgainLambda,
                    )
                }
            }

            is UpdateState.Available -> KartochkaObnovleniya(
                versiya = state.update.version,
                chtoNovogo = state.update.changelog
            ) {
                // A null asset means the release has no installer for this platform. No download
                // button is shown then, so startDownload cannot be reached from this state.
                val asset = state.asset
                if (asset == null) {
                    Text(
                        Strings.get("Для этой системы в обновлении нет установщика."),
                        color = AppColors.error
                    )
                } else {
                    Text(
                        Strings.get("Установщик: %s. Скачивание начнётся только по кнопке; файл проверяется по подписи и контрольной сумме.", formatMegabytes(asset.size)),
                        color = AppColors.textSecondary,
                        fontSize = 13.sp
                    )
                    filledButton(
                        onClick = { obnovitel.startDownload() },
                        modifier = Modifier.testTag("skachat-obnovlenie"),
                        content = ObnovleniyaOknoSingletons.downloadLambda,
                    )
                }
            }

            is UpdateState.Downloading -> KartochkaObnovleniya(
                versiya = state.update.version,
                chtoNovogo = state.update.changelog
            ) {
                // The progress lambda returns 0 when total is zero or negative, which avoids a NaN
                // or infinite fraction from dividing by zero. coerceIn caps the value at 1 if
                // downloaded ever exceeds total. Example: 3 MB of 12 MB gives 0.25.
                LinearProgressIndicator(
                    progress = {
                        if (state.total > 0) {
                            (state.downloaded.toFloat() / state.total).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("progress-obnovleniya"),
                    color = AppColors.accent
                )
                // With an unknown total of 0, this line reads as downloaded "из 0.0 МБ", while the
                // bar stays at 0.
                Text(
                    Strings.get("Скачано %s из %s", formatMegabytes(state.downloaded), formatMegabytes(state.total)),
                    color = AppColors.textSecondary,
                    fontSize = 13.sp
                )
                // Cancelling is left to the controller; this block only renders whatever state it
                // reports next.
                outlinedButton(
                    onClick = { obnovitel.cancel() },
                    modifier = Modifier.testTag("otmenit-skachivanie"),
                    content = ObnovleniyaOknoSingletons.cancelLambda,
                )
            }

            is UpdateState.Downloaded -> KartochkaObnovleniya(
                versiya = state.update.version,
                chtoNovogo = state.update.changelog
            ) {
                Text(
                    Strings.get("Файл скачан и проверен: подпись манифеста, размер и SHA-256 сошлись. Закройте SkyTune и запустите установщик: он заменит программу."),
                    color = AppColors.success,
                    fontSize = 13.sp,
                    modifier = Modifier.testTag("obnovleniya-status")
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // tryInstall receives a callback rather than a file. The controller decides
                    // whether to invoke it, and installMsi does the actual launch with the file it
                    // is given.
                    filledButton(
                        onClick = {
                            obnovitel.tryInstall { file ->
                                dialogi.installMsi(file)
                            }
                        },
                        modifier = Modifier.testTag("zapustit-ustanovshchik")
                    ) {
                        Text(Strings.get("Запустить установщик"))
                    }
                    // Opens the folder that holds the downloaded installer, not the installer
                    // itself.
                    outlinedButton(
                        onClick = { dialogi.openFile(state.file.parentFile) },
                        modifier = Modifier.testTag("pokazat-fajl-obnovleniya")
                    ) {
                        Text(Strings.get("Показать файл"))
                    }
                }
            }
        }
    }
}

/**
 * Shared card for the Available, Downloading and Downloaded states. It shows a bold version
 * heading, an optional changelog, and the caller's state-specific controls beneath them.
 */
@Composable
private fun KartochkaObnovleniya(
    versiya: String,
    chtoNovogo: String,
    soderzhimoe: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.tile)
            .padding(12.dp)
            .testTag("kartochka-obnovleniya"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            Strings.get("Доступна версия %s", versiya),
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Bold
        )
        // A blank changelog is skipped entirely, so no empty scroll box appears.
        if (chtoNovogo.isNotBlank()) {
            // The 120 dp height cap plus vertical scrolling keep a long changelog from pushing the
            // controls below it off the card.
            Text(
                chtoNovogo,
                color = AppColors.textSecondary,
                modifier = Modifier
                    .heightIn(max = 120.dp)
                    .verticalScroll(rememberScrollState())
            )
        }
        // The inner Column hands the slot its ColumnScope receiver and gives its children the same
        // 8 dp spacing as the card.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            soderzhimoe()
        }
    }
}
