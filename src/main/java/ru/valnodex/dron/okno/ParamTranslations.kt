/*
 * Builds localized names, descriptions and section hints for parameters and profiles from a
 * CatalogData, and filters parameter lists for search. Catalog lookups try the whole code first,
 * then each "|"-separated part, and English text falls back to Russian when missing.
 * describeParameter feeds filterParams, which matches query tokens against a normalized search
 * text per parameter and puts favorites first. Every call reads the current
 * LanguageManager.language, so results change when the language changes.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.Profile

object ParamTranslations {
    /** Ищет код целиком, затем по отдельности каждый из вариантов, разделённых «|». */
    private fun lookupWithAlternatives(map: Map<String, String>, code: String): String? =
        map[code]
            ?: code.split('|').map { it.trim() }.firstNotNullOfOrNull { map[it] }

    /** Нормализация текста для поиска: нижний регистр и «ё» → «е». */
    private fun normalizeText(text: String): String =
        text.lowercase().replace('\u0451', '\u0435')

    /**
     * Заголовки разделов по ключевым словам из кода параметра (подстрока в нижнем регистре
     * → заголовок раздела). Первое совпадение побеждает (более специфичные — выше).
     */
    private val keywordTitles: List<Pair<String, String>> = listOf(
        "fdi" to "Самодиагностика датчиков",
        "mode_sport" to "Режим Sport",
        "mode_normal" to "Режим Normal (GPS)",
        "mode_gentle" to "Режим Cine",
        "mode_tripod" to "Режим штатива",
        "mode_atti" to "Режим ATTI",
        "mode_manual" to "Ручной режим",
        "go_home" to "Возврат домой",
        "fail_safe" to "Потеря связи",
        "flying_limit" to "Ограничения полёта",
        "limit_height" to "Ограничения полёта",
        "voltage" to "Батарея и пороги заряда",
        "avoid_obstacle" to "Обход препятствий",
        "compass" to "Компас",
        "baro" to "Барометр",
        "gps" to "GPS",
        "rtk" to "RTK",
        "imu" to "Инерциальный блок (IMU)",
        "gyr" to "Инерциальный блок (IMU)",
        "control_mode" to "Тумблер режимов",
        "rc_" to "Пульт и стики",
        "r_rc" to "Пульт и стики",
        "brake" to "Торможение",
        "motor" to "Моторы",
        "engine" to "Моторы",
        "prop_cover" to "Защита пропеллеров",
        "forearm_lamp" to "Подсветка",
        "gear" to "Шасси",
        "simulator" to "Симулятор",
        "g_status" to "Состояние полётника",
        "control" to "Управление",
    )

    /**
     * Returns the title of the first keyword found as a substring of the lowercased code, or null.
     * For example, "rc_control_mode" yields the mode-switch title because "control_mode" comes
     * before "rc_" in the list.
     */
    fun findKeywordTitle(code: String): String? {
        val lower = code.lowercase()
        return keywordTitles.firstOrNull { lower.contains(it.first) }?.second
    }

    /**
     * Карта «код → название» на текущем языке: при английском берётся английское
     * название, если оно есть, иначе русское.
     */
    fun localizeMap(
        data: CatalogData
    ): Map<String, String> =
        if (LanguageManager.language == Language.EN) {
            // Only keys of the Russian catalog are kept, so codes present only in catalogEn are
            // dropped.
            data.catalog.entries.associate { (code, ru) ->
                code to (data.catalogEn[code] ?: ru)
            }
        } else data.catalog

    fun profileName(
        data: CatalogData,
        profile: Profile
    ): String {
        if (LanguageManager.language == Language.EN) {
            // English profile strings are keyed by the profile file name plus a suffix; a missing
            // key falls back to the profile's own name.
            val enName = data.profilesEn[profile.code + "#imya"]
            return enName ?: profile.name
        }
        return profile.name
    }

    fun profileDescription(
        data: CatalogData,
        profile: Profile
    ): String {
        if (LanguageManager.language == Language.EN) {
            val enDesc = data.profilesEn[profile.code + "#opisanie"]
            return enDesc ?: profile.description
        }
        return profile.description
    }

    fun describeParameter(
        data: CatalogData,
        code: String
    ): ParameterDescription {
        val ruName = lookupWithAlternatives(data.catalog, code)
        val ruDescription = lookupWithAlternatives(data.descriptions, code)
        // The hint is computed and translated in both language branches.
        val hint = findKeywordTitle(code)?.let { Localizer.translate(it) }
        // For Russian, nazvanieRu defaults to the same name and tolkoPoRusski stays false.
        if (LanguageManager.language != Language.EN) return ParameterDescription(ruName, ruDescription, hint)

        val name = lookupWithAlternatives(data.catalogEn, code) ?: ruName
        val descriptionEn = lookupWithAlternatives(data.descriptionsEn, code)
        val description = descriptionEn ?: ruDescription
        // tolkoPoRusski is true only when a Russian description exists but no English one.
        return ParameterDescription(name, description, hint, nazvanieRu = ruName, tolkoPoRusski = ruDescription != null && descriptionEn == null)
    }

    fun filterParams(
        data: CatalogData,
        params: List<ParamInfo>,
        query: String,
        favorites: Set<String>,
        favOnly: Boolean
    ): List<ParamInfo> {
        // Splitting on space, comma and tab and dropping blanks turns "  gps, ,home" into ["gps",
        // "home"].
        val tokens = normalizeText(query).split(' ', ',', '\t').filter { it.isNotBlank() }
        val filtered = params.filter { param ->
            when {
                // This check comes before the empty-query case, so an empty query with favOnly
                // still returns only favorites.
                favOnly && param.code !in favorites -> false
                tokens.isEmpty() -> true
                else -> {
                    // The description lookup runs once per parameter, and only when the query has
                    // tokens.
                    val desc = describeParameter(data, param.code)
                    val searchText = normalizeText(
                        listOfNotNull(param.code, desc.nazvanie, desc.podrobno, desc.razdel).joinToString(" ")
                    )
                    // Every token must be a substring of the combined text, and both sides are
                    // normalized, so "ё" in the query matches "е".
                    tokens.all { it in searchText }
                }
            }
        }
        // sortedWith is stable, so favorites come first while both groups keep their input order.
        return filtered.sortedWith(compareBy { if (it.code in favorites) 0 else 1 })
    }
}

// Ключ параметра в поиске и избранном — его полное имя; ключ профиля в переводах — имя его файла.
private val ParamInfo.code: String get() = fullName
private val Profile.code: String get() = fileName
