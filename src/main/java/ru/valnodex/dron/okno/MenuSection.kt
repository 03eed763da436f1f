package ru.valnodex.dron.okno

// Разделы меню. title - подпись пункта, slug - имя пиктограммы в menyu/.
enum class MenuSection(val title: String, val slug: String) {
    /**
     * Self-check expects a menyu/<slug> image for every entry listed here.
     */
    PODKLYUCHENIE("Подключение", "podklyuchenie"),
    SOSTOYANIE("Состояние", "sostoyanie"),
    PROFILI("Профили", "profili"),
    PARAMETRY("Все параметры", "parametry"),
    PULT("Пульт", "pult"),
    BEKAPY("Бэкапы", "bekapy"),
    LICENZIYA("Лицензия", "licenziya"),
}
