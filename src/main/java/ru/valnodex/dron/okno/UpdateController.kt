package ru.valnodex.dron.okno

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.concurrent.thread
import ru.valnodex.dron.Release
import ru.valnodex.dron.UpdateFile
import ru.valnodex.dron.okno.UpdateUtils.sha256Hex

/**
 * Управляет проверкой, скачиванием и открытием обновлений. Состояние
 * (неактуально/проверка/доступно/скачивание/скачано/ошибка) хранится
 * в Compose-state, чтобы экран перерисовывался по изменению. Всё
 * блокирующее (сеть/файлы) уходит в [runner], по умолчанию — в фоновый поток.
 */
class UpdateController(
    private val source: UpdateChecker,
    private val downloader: UpdateDownloader,
    private val updatesDir: File,
    private val platform: String,
    private val currentVersion: () -> String,
    /**
     * Исполнитель блокирующей работы обновления. По умолчанию запускает её
     * в фоновом потоке-демоне, чтобы окно не зависало во время
     * проверки/скачивания.
     */
    private val runner: (() -> Unit) -> Unit = { action ->
        thread(isDaemon = true, name = "obnovleniya") { action() }
    },
) {
    var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    /** Текст последней ошибки запуска установщика. */
    private var errorMessage: String? by mutableStateOf(null)

    /** Запрошена отмена текущего скачивания. */
    @Volatile
    private var cancelled = false

    private val isBusy: Boolean get() = state is UpdateState.Checking || state is UpdateState.Downloading

    /** Запускает проверку в фоне; повторный вызов, пока уже идёт проверка/скачивание, игнорируется. */
    fun startCheck() {
        // A second call while a check or download is running returns here without starting another
        // task.
        if (isBusy) return
        state = UpdateState.Checking
        runner { doCheck() }
    }

    /**
     * Возвращает имя файла установщика для [release] под текущую платформу
     * (APK на Android, MSI в остальных случаях). Используется при скачивании.
     */
    private fun fileNameFor(release: Release): String =
        "SkyTune-${release.version}" + if (platform == "android") ".apk" else ".msi"

    /**
     * Запускает скачивание установщика доступной версии в фоне. Ничего не
     * делает, если состояние не [UpdateState.Available] или [UpdateState.Error]
     * с известным обновлением.
     */
    fun startDownload() {
        // An Error that still carries its release allows a retry; an Error from a failed check has
        // none and is ignored.
        val update = when (val current = state) {
            is UpdateState.Available -> current.update
            is UpdateState.Error -> current.update ?: return
            else -> return
        }
        val asset = update.getFile(platform)
        if (asset == null) {
            state = UpdateState.Error(
                Localizer.translate("для этой системы в обновлении нет установщика"), update,
            )
            return
        }
        // Reset before starting, otherwise a cancel left over from an earlier download would stop
        // this one at once.
        cancelled = false
        errorMessage = null
        // Progress starts at zero of the asset size, so the screen shows the download before the
        // background task begins.
        state = UpdateState.Downloading(update, 0L, asset.size)
        runner { doDownload(asset, update) }
    }

    /** Отмена идущего скачивания. */
    fun cancel() {
        // Only sets the flag. The download thread reads it through isCancelled, and the state
        // changes once download returns or throws.
        cancelled = true
    }

    /**
     * Перепроверяет скачанный установщик перед запуском: файл должен
     * существовать, иметь ожидаемый размер и совпадать по SHA-256 с
     * эталоном. При расхождении файл удаляется, а в [state] попадает
     * понятная ошибка — файл нужно скачать заново.
     *
     * [action] запускает уже проверенный установщик. Возвращает `true`,
     * если установщик запущен; `false`, если проверка провалена (тогда в
     * [state] уже ошибка целостности) или запуск упал.
     */
    fun tryInstall(action: (File) -> Unit): Boolean {
        val downloaded = state as? UpdateState.Downloaded ?: return false
        val expected = downloaded.update.getFile(platform)
        // Cheap checks come first, so the whole file is hashed only when it exists with the
        // expected size. The hash is lowercase hex, so the expected value must be lowercase too.
        val verified = expected != null &&
            downloaded.file.isFile &&
            downloaded.file.length() == expected.size &&
            runCatching { sha256Hex(downloaded.file) }.getOrNull() == expected.sha256
        if (!verified) {
            // Файл исчез или изменился — удаляем его, чтобы скачать заново.
            runCatching { downloaded.file.delete() }
            state = UpdateState.Error(
                Localizer.translate("файл изменился после скачивания и не прошёл проверку: скачайте его заново"),
                downloaded.update,
            )
            return false
        }
        // A SettingsException leaves the state Downloaded and only records its message, so the
        // same file can be launched again. Any other failure moves to Error with the release, from
        // which startDownload downloads again.
        return try {
            action(downloaded.file)
            errorMessage = null
            true
        } catch (e: SettingsException) {
            errorMessage = e.message
            false
        } catch (e: Exception) {
            val msg = e.message ?: Localizer.translate("не удалось запустить установщик")
            state = UpdateState.Error(msg, downloaded.update)
            false
        }
    }

    private fun doCheck() {
        val result = try {
            when (val check = source.fetchManifest(currentVersion())) {
                UpdateCheckResult.NotConfigured -> UpdateState.NotConfigured
                UpdateCheckResult.Fresh -> UpdateState.UpToDate
                is UpdateCheckResult.UpdateAvailable -> UpdateState.Available(
                    check.update, check.update.getFile(platform),
                )
                is UpdateCheckResult.ErrorState -> UpdateState.Error(check.text, null)
            }
        } catch (e: Exception) {
            UpdateState.Error(e.message ?: Localizer.translate("ошибка проверки обновлений"), null)
        }
        state = result
    }

    private fun doDownload(asset: UpdateFile, update: Release) {
        val result = try {
            // Each progress callback replaces the state with a new Downloading value.
            val file = downloader.download(
                asset = asset,
                targetName = fileNameFor(update),
                directory = updatesDir,
                onProgress = { done ->
                    state = UpdateState.Downloading(update, done, asset.size)
                },
                isCancelled = { cancelled },
            )
            UpdateState.Downloaded(update, file)
        } catch (e: AppException) {
            UpdateState.Error(e.message ?: Localizer.translate("не удалось скачать"), update)
        } catch (e: Exception) {
            UpdateState.Error(Localizer.translate("не удалось скачать обновление"), update)
        }
        state = result
    }
}
