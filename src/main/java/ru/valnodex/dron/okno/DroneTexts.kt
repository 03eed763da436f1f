package ru.valnodex.dron.okno

import ru.valnodex.dron.Applicability
import ru.valnodex.dron.FitResult
import ru.valnodex.dron.License

object DroneTexts {
    /**
     * Пункты списка возможностей: подключение, чтение, бэкап, просмотр изменений, демо-дрон.
     */
    val freeFeatures = listOf(
        "Подключение дрона по USB",
        "Чтение параметров и снимок",
        "Бэкап параметров",
        "Просмотр «было → будет» для любого профиля",
        "Демо-дрон: запись в него тоже работает",
    )

    /**
     * Пункты списка действий с дроном: запись, профили, откат, сила сигнала.
     */
    val licensedFeatures = listOf(
        "Запись параметров в дрон",
        "Применение профилей",
        "Откат из бэкапа",
        "Сила сигнала",
    )

    /**
     * Модельные линейки дронов; «Другие» — для всего, что не распознано.
     */
    val droneModels = listOf("Mini", "Air", "Mavic", "Avata", "Другие")

    /**
     * Сокращает длинную строку до первых и последних 4 символов.
     */
    fun abbreviate(s: String): String =
        if (s.length <= 8) s else "${s.take(4)}…${s.takeLast(4)}"

    // ------------------- статус лицензии ------------------- //

    /**
     * Код стиля, заголовок и описание для статуса лицензии.
     *
     * Если в лицензии нет модели дрона, берётся [drone]; серийник показывается сокращённым.
     */
    fun describeLicense(
        state: DeviceStatus,
        drone: String?,
        serial: String?,
    ): Triple<String, String, String> {
        // The when is an expression, so a new DeviceStatus will not compile until it gets a branch
        // here. For a license, a blank model falls back to drone, then to an empty string. A null
        // serial shows as an em dash, and only the first 8 characters of the id appear.
        return when (state) {
            is DeviceStatus.Licensed -> Triple(
                "licenziya-aktivna",
                Localizer.translate("Лицензия активна"),
                Localizer.format(
                    "Дрон %s · серийник %s · лицензия %s",
                    state.license.droneModel.ifBlank { drone ?: "" },
                    serial?.let(::abbreviate) ?: "\u2014",
                    state.license.id.take(8),
                ),
            )
            DeviceStatus.Demo -> Triple(
                "demo",
                Localizer.translate("Демо-дрон"),
                Localizer.translate("Лицензия не нужна: запись идёт в память программы, в железо ничего не уходит."),
            )
            DeviceStatus.NoDrone -> Triple(
                "shchit-net",
                Localizer.translate("Дрон не подключён"),
                Localizer.translate("Подключи дрон, и здесь появится статус его лицензии."),
            )
            DeviceStatus.Absent -> Triple(
                "shchit-net",
                Localizer.translate("Лицензии на этот дрон нет"),
                Localizer.translate(
                    "Запись в дрон закрыта, всё остальное работает. Введи ключ или загрузи файл лицензии.",
                ),
            )
            DeviceStatus.NoSerialPort -> Triple(
                "shchit-net",
                Localizer.translate("Дрон не отдал серийный номер"),
                Localizer.translate("Без него лицензию не привязать. Переподключи дрон; если не помогает — напиши в поддержку."),
            )
            DeviceStatus.Damaged -> Triple(
                "shchit-net",
                Localizer.translate("Файл лицензии не подходит"),
                Localizer.translate("Он повреждён или выдан другому дрону. Введи ключ заново или загрузи правильный файл."),
            )
        }
    }

    // ------------------- подходит/не подходит ------------------- //

    /** Пометка о совместимости; без данных — подсказка подключить дрон. */
    fun describeFit(profile: Applicability?): String = when (profile?.fitState) {
        // Covers both a null profile and a profile whose fitState is null.
        null -> Localizer.translate("Доступно после подключения")
        FitResult.PODHODIT -> Strings.get("подходит")
        FitResult.VNE_PREDELOV -> Strings.get("вне пределов")
        FitResult.NE_PODHODIT -> Strings.get("не подходит")
    }

    // ------------------- определение линейки ------------------- //

    /**
     * Угадывает модельную линейку по имени модели.
     */
    fun detectModel(drone: String): String = when {
        // Order matters: "Mini" matches anywhere, so "Mavic Mini" gives Mini, and "Mavic Air 2" is
        // caught as Air before the Mavic prefix check.
        drone.contains("Mini") -> "Mini"
        drone.startsWith("Air") || drone.contains("Mavic Air") -> "Air"
        drone.startsWith("Mavic") -> "Mavic"
        drone.startsWith("Avata") -> "Avata"
        else -> "Другие"
    }

    // ------------------- сопоставление имён ------------------- //

    /**
     * Сравнивает введённое имя с именем параметра без учёта регистра,
     * а также с его вариантом из таблицы переводов.
     */
    fun matchesName(paramName: String, russianName: String): Boolean {
        // Only the input is trimmed and case is ignored on both sides, so " Throttle " matches
        // "throttle".
        val typed = paramName.trim().lowercase()
        val expected = russianName.lowercase()
        if (typed == expected) return true
        // With no table entry this compares against russianName again, so the second check repeats the
        // first.
        val localized = LanguageManager.translations[russianName] ?: russianName
        return typed == localized.lowercase()
    }

    /**
     * Отображаемое имя параметра; если описания нет — часть ключа после последнего «|».
     */
    fun resolveName(catalog: CatalogData, param: String): String {
        val loc = ParamTranslations.describeParameter(catalog, param)
        // Fallback example: "a|b|c" gives "c", and a key without '|' is returned whole.
        return loc.nazvanie ?: param.substringAfterLast('|')
    }
}

// Лицензия и проверка профиля — под именами, которыми их читают тексты.
private val License.droneModel: String get() = model
private val License.id: String get() = licenseId
private val Applicability.fitState: FitResult? get() = state
