/*
 * Reads model tables and remote-key tables from tab-separated text, picks the model that matches a
 * device fingerprint, and provides the numeric helpers that compare, range-check and print
 * parameter values.
 */
package ru.valnodex.dron

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Парсер таблицы-модели.
 *
 * Строки таблицы разделены табуляцией:
 *
 *  - `#kod Код` — обязательна
 *  - `#nazvanie Название`
 *  - `#otpechatok <crcHex|-> <countDec>` — отпечаток таблицы полётника; `-` в поле CRC = без ограничения
 *  - `#adres <xx>` — адрес по умолчанию (hex), иначе 0x03
 *  - `#комментарий` — пропускаем
 *  - `tablica ...` — шапка таблицы, пропускаем
 *  - все прочие строки: `tablica \t indeks \t tip \t zavod \t min \t max \t polnoe-imya`
 */
fun parseModel(text: String): Model {
    // Stays empty until a #kod line sets it; the require at the end rejects a table without one.
    var kod = ""
    var nazvanie = ""
    // A later #adres line overwrites an earlier one, as do repeated #kod and #nazvanie lines.
    var adres = 0x03
    // A null CRC matches any CRC in findModel, and duplicate entries are kept.
    val prints = mutableListOf<Pair<Long?, Int>>()
    // Rows keep file order, and ParamIndex returns the first match, so an earlier duplicate wins;
    // size is 0 for types byteSize does not size, such as 10.
    val params = mutableListOf<ParamInfo>()

    // lineSequence splits on \n, \r\n and \r, so files with any line ending parse the same.
    text.lineSequence().forEach { raw ->
        if (raw.isBlank()) return@forEach
        // A row with too few columns throws IndexOutOfBoundsException, and a bad number throws
        // NumberFormatException.
        val t = raw.split('\t')
        when {
            raw.startsWith("#kod\t") -> kod = t[1]
            raw.startsWith("#nazvanie\t") -> nazvanie = t[1]
            // The CRC is hex and the count decimal: "1a2b" and "40" give (6699, 40); a dash skips
            // the hex parse but still needs the count column.
            raw.startsWith("#otpechatok\t") ->
                prints += Pair(if (t[1] == "-") null else t[1].toLong(16), t[2].toInt())
            // Hex without a prefix: "10" gives 16, and "0x10" throws NumberFormatException.
            raw.startsWith("#adres\t") -> adres = t[1].toInt(16)
            // This catch-all must stay below the specific "#" prefixes, or those lines would be
            // skipped as comments.
            raw.startsWith("#") -> Unit                                       // комментарий
            // Every line that reaches the else branch must be a full seven-column data row.
            raw.startsWith("tablica\t") -> Unit                               // шапка таблицы
            else -> params += ParamInfo(
                table = t[0].toInt(),
                index = t[1].toInt(),
                type = t[2].toInt(),
                size = ValueCodec.byteSize(t[2].toInt()) ?: 0,
                factoryValue = t[3].toDouble(),
                minValue = t[4].toDouble(),
                maxValue = t[5].toDouble(),
                fullName = t[6],
            )
        }
    }
    // This is checked only after all lines are read, so #kod may appear anywhere.
    require(kod.isNotEmpty()) { "в таблице модели нет строки #kod" }
    // The parameter list is wrapped once here; lookups later go through ParamIndex.
    return Model(kod, nazvanie, prints, ParamIndex(params), adres)
}

/**
 * Первая модель, у которой есть признак с тем же количеством и либо без CRC,
 * либо с совпадающим CRC.
 */
fun findModel(models: List<Model>, fingerprint: Fingerprint): Model? =
    models.firstOrNull { model ->
        model.prints.any { (crc, count) ->
            count == fingerprint.count && (crc == null || crc == fingerprint.crc)
        }
    }

/**
 * The tolerance scales with the reference value but never falls below 1e-6. For 0.5 it is 1e-6,
 * for 2000 it is 0.002. Because it depends only on b, isClose(a, b) and isClose(b, a) can differ.
 */
private fun tolerance(a: Double): Double = 1e-6 * max(1.0, abs(a))

/**
 * Сравнение с относительным допуском 1e-6 (но не меньше абсолютного 1e-6).
 */
fun isClose(a: Double, b: Double): Boolean = abs(a - b) <= tolerance(b)

/**
 * NaN fails both comparisons, so a NaN value is never within range.
 */
fun isWithinRange(p: ParamInfo, v: Double): Boolean {
    // Each bound is widened by its own tolerance, so with max 100 the value 100.0001 still passes.
    return v >= (p.minValue - tolerance(p.minValue)) && v <= (p.maxValue + tolerance(p.maxValue))
}

/**
 * Регулярные параметры: все, кроме типов 8 и 9.
 */
fun isRegular(p: ParamInfo): Boolean {
    // Types 8 and 9 are float and double in ValueCodec, so every other type code, known or not,
    // counts as regular.
    if (p.type == 9 || p.type == 8) return false
    return true
}

/**
 * Целые значения — без десятичной точки, прочие — как `Double.toString()`.
 */
fun formatNumber(v: Double): String =
    if (v == floor(v) && abs(v) < 1e15) v.toLong().toString() else v.toString()

/**
 * Разбор таблицы ключей [RemoteKey]: пустые строки, комментарии `#`
 * и шапка `kod` пропускаются.
 */
fun parseRemoteKeys(text: String): List<RemoteKey> =
    text.lineSequence()
        .filter { it.isKeyLine() }
        .map { it.parseRemoteKey() }
        .toList()

/**
 * isNotBlank also skips lines of only spaces or tabs.
 */
private fun String.isKeyLine(): Boolean =
    isNotBlank() && !startsWith("#") && !startsWith("kod\t")

/**
 * Needs at least five tab columns; any word but "pult" means the drone, an oprosm other than "da"
 * or "net" gives null, and prosh is hex, so "1a" gives 26.
 */
private fun String.parseRemoteKey(): RemoteKey {
    val t = split('\t')
    return RemoteKey(
        kod = t[0],
        pult = t[1] == "pult",
        nazvanie = t[2],
        oprosm = when (t[3]) {
            "da" -> true
            "net" -> false
            else -> null
        },
        prosh = t[4].takeIf { it != "-" }?.toInt(16),
    )
}
