package ru.valnodex.dron.okno

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException

/*
 * Вспомогательные функции для проверки и загрузки обновлений
 * самого приложения.
 */

object UpdateUtils {
    private fun parseVersion(version: String): List<Int> =
        version.trim().removePrefix("v").split('.')
            .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    /**
     * Сравнивает две версии вида `1.2.3` (допускается префикс `v`):
     * отрицательный результат — `a < b`, ноль — равны, положительный —
     * `a > b`. Сравнение поразрядное, короткая версия дополняется нулями
     * (`1.4` == `1.4.0`).
     */
    fun compareVersions(a: String, b: String): Int {
        // Each part is cut at its first non-digit, and a non-numeric part counts as 0, so "1.2-rc1"
        // equals "1.2". Example: "v1.10" vs "1.9.5" gives [1,10] and [1,9,5]; 10 > 9, so the result is
        // positive.
        val pa = parseVersion(a)
        val pb = parseVersion(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    /** Переводит ошибку сети [IOException] в понятную пользователю фразу. */
    fun describeNetworkError(e: IOException): String = when (e) {
        is SocketTimeoutException -> Localizer.translate("сайт обновлений не отвечает: попробуйте позже")
        is UnknownHostException -> Localizer.translate("не найден адрес сайта обновлений: проверьте интернет")
        is ConnectException, is NoRouteToHostException -> Localizer.translate("нет связи с сайтом обновлений: проверьте интернет")
        is SSLException -> Localizer.translate("защищённое соединение не удалось: проверьте дату и время на устройстве")
        else -> Localizer.translate("нет связи с сайтом обновлений")
    }

    /** Читает поток, но не больше [limit] байт. */
    fun readAtMost(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0
        while (total < limit) {
            // Each read asks for at most the bytes still allowed: for limit 10000 that is 8192, then
            // 1808. Longer input is cut off without error, and a limit of 0 or less returns an empty
            // array.
            val read = stream.read(buffer, 0, minOf(buffer.size, limit - total))
            if (read < 0) break
            out.write(buffer, 0, read)
            total += read
        }
        return out.toByteArray()
    }

    /** SHA-256 файла в виде шестнадцатеричной строки (нижний регистр). */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"), so the
        // result is 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Подкаталог внутри [configDir], куда качаются установщики обновлений. */
    fun updatesDirOf(configDir: File): File = File(configDir, "obnovleniya")
}
