package ru.valnodex.dron.okno

/**
 * Определение модели дрона по тексту и раздела настроек по имени файла категории.
 */
object ModelDetector {

    /** Ключ модели по названию в тексте; `null`, если модель не узнана. */
    fun detectModel(text: String?): String? {
        if (text == null) return null
        val t = text.lowercase()
        // Order matters: "air 3s" precedes "air 3", and bare "air" and "mini" come last, else
        // "mini 2" would map to mini-4-pro.
        return when {
            "mavic 4" in t || "mavic 3" in t -> "mavic-4-pro"
            "lito" in t -> "lito"
            "air 3s" in t -> "air-3s"
            "air 3" in t -> "air-3"
            "air" in t -> "air-2s"
            "mavic mini" in t || "mini se" in t -> "mavic-mini"
            "mini 2" in t || "mini 4k" in t -> "mini-2"
            "mini" in t -> "mini-4-pro"
            else -> null
        }
    }

    /** Раздел настроек для категории: свои профили («svoj-») — «nastrojki», неизвестные — «atti». */
    fun settingsCategory(category: String): String {
        // The prefix is checked before ".yml" is removed, so "svoj-x.yml" also maps to
        // "nastrojki".
        if (category.startsWith("svoj-")) return "nastrojki"
        // Only a trailing ".yml" is dropped, so "vysota.yml" and "vysota" both give "vysota".
        return when (category.removeSuffix(".yml")) {
            "bystryj-spusk-plus", "bystryj-spusk" -> "spusk"
            "gps-vykl" -> "gps"
            "poterya-svyazi" -> "svyaz"
            "atti-nastrojki" -> "nastrojki"
            "vysota" -> "vysota"
            "cine-bystryj" -> "cine"
            "bez-umnogo-vozvrata" -> "batareya"
            "sport-plus" -> "sport"
            "podsvetka-vykl" -> "podsvetka"
            "vysota-vozvrata" -> "vozvrat"
            else -> "atti"
        }
    }
}
