package ru.valnodex.dron.okno

/**
 * Адреса сервиса, настраиваемые переменными окружения; если переменная
 * не задана, используется адрес по умолчанию.
 */
object ServerUrls {
    /** Базовый адрес сервера (без завершающего `/`). */
    fun serverUrl(): String =
        (System.getenv("SKYTUNE_SERVER") ?: "https://app.example").trimEnd('/')

    /** Адрес страницы покупки. */
    fun buyUrl(): String =
        System.getenv("SKYTUNE_BUY") ?: "https://app.example/#cena"

    /** Адрес сайта. */
    fun siteUrl(): String =
        System.getenv("SKYTUNE_SITE") ?: "https://app.example"

    /** Адрес `manifest.json` обновлений. */
    fun updatesUrl(): String =
        System.getenv("SKYTUNE_UPDATES")
            ?: "https://app.example/obnovleniya/manifest.json"
}
