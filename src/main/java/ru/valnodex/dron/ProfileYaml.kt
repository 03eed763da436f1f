/*
 * Reads and writes drone profiles as YAML through kaml, reads the catalog code-to-text map, and
 * checks a profile against a drone's parameter index. parseProfile builds a Profile from the
 * nastrojki thresholds, the proverka status, imya, opisanie and two name lists, and writeProfile
 * emits the same keys back. checkProfile resolves each threshold against its ParamInfo and sorts
 * the problems into errors or warnings. buildReport demands a full fit before it turns each
 * setting into a Step with before and after values. ProfileYaml only forwards to these functions.
 */
package ru.valnodex.dron

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import kotlin.math.floor

/**
 * Minimum and Maximum take the parameter's own bounds, while Numeric keeps its literal, so
 * maksimum on a parameter with maxValue 2000 resolves to 2000.0.
 */
fun resolveLimit(threshold: Threshold, param: ParamInfo): Double = when (threshold) {
    Threshold.Minimum -> param.minValue
    Threshold.Maximum -> param.maxValue
    is Threshold.Numeric -> threshold.value
}

/**
 * Throws IllegalArgumentException for any non-map node, naming the source in the message.
 */
private fun mappingOf(node: YamlNode, source: String): Map<String, YamlNode> {
    require(node is YamlMap) { Messages.format("%s: ждали словарь", source) }
    return node.entries.mapKeys { it.key.content }
}

private fun parseLimit(source: String, key: String, node: YamlNode): Threshold {
    val text = (node as? YamlScalar)?.content
    require(text != null) { Messages.format("%s: у %s не значение", source, key) }
    return when (val t = text.trim()) {
        "minimum" -> Threshold.Minimum
        "maksimum" -> Threshold.Maximum
        else -> t.toDoubleOrNull()?.let(Threshold::Numeric)
            ?: throw IllegalArgumentException(Messages.format("%s: %s = «%s» — не число и не minimum/maksimum", source, key, t))
    }
}

fun parseProfile(file: String, text: String): Profile {
    val map = mappingOf(Yaml.default.parseToYamlNode(text), file)
    // A missing nastrojki key gives an empty list, which the next check rejects. Settings keep the
    // order of the file.
    val settings = map["nastrojki"]?.let { node ->
        mappingOf(node, file).map { (k, v) -> k to parseLimit(file, k, v) }
    } ?: emptyList()
    require(settings.isNotEmpty()) { Messages.format("%s: нет ни одной настройки", file) }

    // A missing proverka key also fails here, because getString cannot return either accepted word
    // for it.
    val check = when (getString(map, "proverka")) {
        "proveren" -> VerificationStatus.PROVEREN
        "ne_proveren" -> VerificationStatus.NE_PROVEREN
        else -> throw IllegalArgumentException(Messages.format("%s: proverka должна быть proveren или ne_proveren", file))
    }

    // Явные исключения должны ссылаться на реально существующие настройки.
    val names = settings.map { it.first }.toSet()
    // Either list may be absent and then reads as an empty set. A non-scalar item throws
    // ClassCastException.
    val optional = getStringSet(map, "neobyazatelno")
    val noScale = getStringSet(map, "ne_umenshat")
    require(names.containsAll(optional) && names.containsAll(noScale)) {
        Messages.format("%s: в neobyazatelno или ne_umenshat имя не из nastrojki", file)
    }

    return Profile(
        fileName = file,
        name = getString(map, "imya"),
        description = getString(map, "opisanie"),
        check = check,
        settings = settings,
        optional = optional,
        noScale = noScale,
    )
}

/**
 * Backslashes are escaped first so that the backslashes added for quotes and newlines are not
 * doubled again; for example, a"b becomes "a\"b".
 */
private fun quoteYaml(text: String): String =
    "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

/**
 * Writes the keys and words that parseProfile reads, so the output parses back to the same
 * settings, status and lists. fileName is not written.
 */
fun writeProfile(profile: Profile): String = buildString {
    appendLine("imya: ${quoteYaml(profile.name)}")
    appendLine("opisanie: ${quoteYaml(profile.description)}")
    appendLine("proverka: ${if (profile.check == VerificationStatus.PROVEREN) "proveren" else "ne_proveren"}")
    appendLine("nastrojki:")
    for ((name, threshold) in profile.settings) {
        val value = when (threshold) {
            Threshold.Minimum -> "minimum"
            Threshold.Maximum -> "maksimum"
            is Threshold.Numeric -> formatNumber(threshold.value)
        }
        appendLine("  ${quoteYaml(name)}: $value")
    }
    // Empty lists are left out, which parseProfile reads back as empty sets.
    for ((key, set) in listOf("neobyazatelno" to profile.optional, "ne_umenshat" to profile.noScale)) {
        if (set.isNotEmpty()) {
            appendLine("$key:")
            for (name in set) appendLine("  - ${quoteYaml(name)}")
        }
    }
}

/**
 * Every value must be a scalar; a nested map or list throws ClassCastException.
 */
fun parseCatalog(text: String): Map<String, String> {
    val map = mappingOf(Yaml.default.parseToYamlNode(text), "katalog.yml")
    return map.mapValues { (it.value as YamlScalar).content }
}

/** Проверка готовности без прошивки: можно ли применять профиль к такому дрону. */
fun checkProfile(profile: Profile, index: ParamIndex): Applicability {
    // A missing required parameter is an error, while an out-of-range or fractional value is only
    // a warning.
    val errors = mutableListOf<String>()
    val warnings = mutableListOf<String>()
    for ((name, threshold) in profile.settings) {
        val param = index.findParameter(name)
        if (param == null) {
            // Отсутствие необязательной настройки ошибкой не считается.
            if (name !in profile.optional) errors += Messages.format("нет параметра %s", name)
            continue
        }
        val value = resolveLimit(threshold, param)
        // The continue means an out-of-range value gets a single warning and skips the fraction
        // test.
        if (!isWithinRange(param, value)) {
            warnings += Messages.format(
                "%s: %s вне пределов %s…%s",
                name, formatNumber(value), formatNumber(param.minValue), formatNumber(param.maxValue),
            )
            continue
        }
        // For example, 2.5 on a regular parameter floors to 2.0, which differs, so it warns.
        if (isRegular(param) && value != floor(value)) {
            warnings += Messages.format("%s: %s — дробное для целого параметра", name, formatNumber(value))
        }
    }
    // Errors outrank warnings, and the reasons list only the winning kind.
    return when {
        errors.isNotEmpty() -> Applicability(FitResult.NE_PODHODIT, errors)
        warnings.isNotEmpty() -> Applicability(FitResult.VNE_PREDELOV, warnings)
        else -> Applicability(FitResult.PODHODIT, emptyList())
    }
}

/** План прошивки: какой параметр куда встанет. Профиль должен подходить целиком. */
fun buildReport(profile: Profile, index: ParamIndex, map: Map<String, Double>): List<Step> {
    val applicability = checkProfile(profile, index)
    // Any warning also blocks the plan, since only PODHODIT passes; otherwise this throws
    // IllegalStateException.
    check(applicability.state == FitResult.PODHODIT) {
        Messages.format("профиль %s не подходит: %s", profile.name, applicability.reasons.joinToString("; "))
    }
    return profile.settings.mapNotNull { (name, threshold) ->
        val param = index.findParameter(name) ?: return@mapNotNull null
        val after = resolveLimit(threshold, param)
        // before is null when the current-value map has no entry under fullName.
        val before = map[param.fullName]
        // A note is added only for noScale names whose current value is strictly higher, for
        // example before 80 and after 60. The Step still carries the lower after value.
        val note = if (name in profile.noScale && before != null && before > after)
            Messages.translate("уже выше, не трогаю") else null
        Step(param, before, after, note)
    }
}

/**
 * A missing or non-scalar value becomes an empty string, and scalar content is trimmed.
 */
private fun getString(map: Map<String, YamlNode>, key: String): String =
    (map[key] as? YamlScalar)?.content?.trim() ?: ""

private fun getStringSet(map: Map<String, YamlNode>, key: String): Set<String> =
    (map[key] as? YamlList)?.items?.map { (it as YamlScalar).content }?.toSet() ?: emptySet()

/** Профили и словари каталога «код → текст» в YAML под именами, которыми их зовут службы окна. */
object ProfileYaml {
    fun parseProfile(file: String, text: String): Profile = ru.valnodex.dron.parseProfile(file, text)

    fun serialize(profile: Profile): String = writeProfile(profile)

    fun parseMap(text: String): Map<String, String> = parseCatalog(text)
}
