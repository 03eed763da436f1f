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
 * Without a cache directory, downloads go to a "SkyTune" folder inside the JVM temp directory. The
 * platform is fixed to "windows", which matches the MSI launch below.
 */
fun createUpdater(cacheDir:File?)= JournalState(
    client=UpdateConfig(), feed=DownloadStore(), storage=FileStorage.create(cacheDir?:File(System.getProperty("java.io.tmpdir"),"SkyTune")), platform="windows", versionProvider=::getTitle)
/**
 * Uses binary megabytes: 1 572 864 bytes shows as "1.5 МБ".
 */
fun formatMegabytes(bytes: Long): String = tr("%.1f МБ", bytes / (1024.0 * 1024.0))

private fun getTitle(): String = AppInfo.version

@Composable
fun BlokObnovlenij(obnovitel: JournalState, dialogi: DesktopActions) {
    // Read the state once into a local so the branches below can smart-cast it and all see the
    // same value in this composition.
    val state = obnovitel.state
    // The check button stays disabled while a check or a download is running
    val busy = state is UpdateState.Checking || state is UpdateState.Downloading

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppOutlinedButton(
                onClick = { obnovitel.check() },
                modifier = Modifier.testTag("proverit-obnovleniya"),
                enabled = !busy
            ) {
                Text(if (state is UpdateState.Checking) tr("Проверяю…") else tr("Проверить обновления"))
            }
        }

        when (state) {
            // Nothing is shown below the button here. During a check, the button label already
            // reports progress.
            UpdateState.Idle, UpdateState.Checking -> Unit

            // Several branches share the "obnovleniya-status" tag, so tests find the status text
            // the same way in every state.
            UpdateState.NotChecked -> Text(
                tr("Проверка обновлений заработает после запуска сайта программы."),
                color = AppColors.palette.bodyText,
                modifier = Modifier.testTag("obnovleniya-status")
            )

            UpdateState.Installed -> Text(
                tr("Установлена последняя версия."),
                color = AppColors.palette.successColor,
                modifier = Modifier.testTag("obnovleniya-status")
            )

            is UpdateState.Failed -> {
                Text(
                    tr("Не получилось: %s.", state.reason),
                    color = AppColors.palette.errorColor,
                    modifier = Modifier.testTag("obnovleniya-status")
                )
                // A retry download is offered only when the failed state still holds a file.
                if (state.file != null) {
                    AppButton(
                        onClick = { obnovitel.download() },
                        modifier = Modifier.testTag("skachat-obnovlenie")
                    ) {
                        Text(tr("Скачать обновление"))
                    }
                }
            }

            is UpdateState.HasInstaller -> KartochkaObnovleniya(
                versiya = state.info.version,
                chtoNovogo = state.info.notes
            ) {
                val asset = state.asset
                // An update exists but has no asset for this platform, so no download button is
                // shown.
                if (asset == null) {
                    Text(
                        tr("Для этой системы в обновлении нет установщика."),
                        color = AppColors.palette.errorColor
                    )
                } else {
                    Text(
                        tr("Установщик: %s. Скачивание начнётся только по кнопке; файл проверяется по подписи и контрольной сумме.", formatMegabytes(asset.size)),
                        color = AppColors.palette.bodyText,
                        fontSize = 13.sp
                    )
                    AppButton(
                        onClick = { obnovitel.download() },
                        modifier = Modifier.testTag("skachat-obnovlenie")
                    ) {
                        Text(tr("Скачать обновление"))
                    }
                }
            }

            is UpdateState.Downloading -> KartochkaObnovleniya(
                versiya = state.info.version,
                chtoNovogo = state.info.notes
            ) {
                // A zero total means the size is not known yet, so the bar stays empty instead of
                // dividing by zero. The clamp keeps the bar full if more bytes arrive than
                // announced: 5 MiB of 20 MiB gives 0.25.
                LinearProgressIndicator(
                    progress = {
                        if (state.total > 0) {
                            (state.downloaded.toFloat() / state.total).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("progress-obnovleniya"),
                    color = AppColors.palette.progressColor
                )
                Text(
                    tr("Скачано %s из %s", formatMegabytes(state.downloaded), formatMegabytes(state.total)),
                    color = AppColors.palette.bodyText,
                    fontSize = 13.sp
                )
                AppOutlinedButton(
                    onClick = { obnovitel.cancel() },
                    modifier = Modifier.testTag("otmenit-skachivanie")
                ) {
                    Text(tr("Отменить"))
                }
            }

            is UpdateState.Downloaded -> KartochkaObnovleniya(
                versiya = state.info.version,
                chtoNovogo = state.info.notes
            ) {
                Text(
                    tr("Файл скачан и проверен: подпись манифеста, размер и SHA-256 совпали. Закройте SkyTune и запустите установщик: он заменит программу."),
                    color = AppColors.palette.successColor,
                    fontSize = 13.sp,
                    modifier = Modifier.testTag("obnovleniya-status")
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The updater decides when to launch, and the launch itself goes through the
                    // desktop actions.
                    AppButton(
                        onClick = {
                            obnovitel.install { file ->
                                dialogi.installMsi(file)
                            }
                        },
                        modifier = Modifier.testTag("zapustit-ustanovshchik")
                    ) {
                        Text(tr("Запустить установщик"))
                    }
                    // Opens the folder that holds the downloaded installer, not the installer
                    // itself.
                    AppOutlinedButton(
                        onClick = { dialogi.openFile(state.file.parentFile) },
                        modifier = Modifier.testTag("pokazat-fajl-obnovleniya")
                    ) {
                        Text(tr("Показать файл"))
                    }
                }
            }
        }
    }
}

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
            .background(AppColors.palette.cardBackground)
            .padding(12.dp)
            .testTag("kartochka-obnovleniya"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            tr("Доступна версия %s", versiya),
            color = AppColors.palette.titleColor,
            fontWeight = FontWeight.Bold
        )
        // Blank notes are left out. Long notes are capped at 120 dp and scroll, so the buttons
        // below stay visible.
        if (chtoNovogo.isNotBlank()) {
            Text(
                chtoNovogo,
                color = AppColors.palette.scrollText,
                modifier = Modifier
                    .heightIn(max = 120.dp)
                    .verticalScroll(rememberScrollState())
            )
        }
        // Caller content gets the same 8 dp spacing as the card header.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            soderzhimoe()
        }
    }
}
