package ru.valnodex.dron.okno

/**
 * Maps Russian UI strings to their English text. Lookup is by exact key, so a key must match the
 * source string character for character, including the ellipsis "…", the em dash, the «» quotes,
 * the trailing period and any leading "\n". Any change to one side needs the same change to the
 * other. Values with %s must keep the same number and order of placeholders as their key, or
 * formatting will shift or fail.
 */
object TranslationTable3 {
    @JvmStatic
    fun translations(): Map<String, String> = getTranslations()

    @JvmStatic
    fun getTranslations(): Map<String, String> = mapOf(
        "Описание этого параметра есть только по-русски" to "The description of this parameter exists only in Russian",
        "Начало" to "Start",
        "Кабель" to "Cable",
        "Начать" to "Get started",
        "Язык" to "Language",
        "Настройки дронов DJI прямо с телефона, по кабелю." to "DJI drone settings right from your phone, over a cable.",
        "Читает настройки дрона и ничего в нём не меняет." to "Reads the drone's settings and changes nothing.",
        "Сохраняет текущие значения: всё можно вернуть как было." to "Saves the current values, so everything can be put back.",
        "Готовые наборы настроек и правка любого параметра." to "Ready-made setting sets and editing of any parameter.",
        "слишком много попыток: подожди минуту" to "too many attempts: wait a minute",
        "слишком много запросов: подожди минуту" to "too many requests: wait a minute",
        "ключ — 20 символов вида XXXXX-XXXXX-XXXXX-XXXXX" to "the key is 20 characters like XXXXX-XXXXX-XXXXX-XXXXX",
        "нет серийного номера дрона: обнови программу" to "no drone serial number: update the program",
        "ключ не найден: проверь, что он введён без ошибок" to "key not found: check that it was entered without mistakes",
        "ключ отозван: напиши в поддержку" to "the key has been revoked: write to support",
        "ключ уже привязан к другому дрону" to "the key is already bound to another drone",
        "пустой или слишком большой запрос" to "empty or too large request",
        "запрос не разбирается как JSON" to "the request cannot be parsed as JSON",
        "ожидался JSON-объект" to "a JSON object was expected",
        "внутренняя ошибка сервера, попробуй позже" to "internal server error, try again later",
        "нет доступа" to "no access",
        "нет такого адреса" to "no such address",
        "Дрон показался телефону как кард-ридер «DJI WM160»: порт не открыли в первые секунды, и дрон держит этот режим до перезагрузки. Выключите дрон, включите без кабеля, подождите 20 секунд и вставьте кабель — SkyTune подключится сам." to "The phone sees the drone as the «DJI WM160» card reader: the port was not opened in the first seconds, and the drone keeps this mode until restart. Switch the drone off, switch it on without the cable, wait 20 seconds and plug the cable in — SkyTune connects by itself.",
        "полётник не ответил ни на одном интерфейсе USB." to "the flight controller did not answer on any USB interface.",
        "\nинтерфейс %s: ответа нет" to "\ninterface %s: no answer",
        "\nинтерфейс %s: %s" to "\ninterface %s: %s",
        "Windows видит дрон как кард-ридер «DJI WM160»: порт не открыли в первые секунды, и дрон держит этот режим до перезагрузки. Выключите дрон, включите без кабеля, подождите 20 секунд и вставьте кабель — SkyTune подключится сам." to "Windows sees the drone as the «DJI WM160» card reader: the port was not opened in the first seconds, and the drone keeps this mode until restart. Switch the drone off, switch it on without the cable, wait 20 seconds and plug the cable in — SkyTune connects by itself.",
        "Закройте DJI Fly и подключите телефон в ВЕРХНИЙ USB-порт пульта (в держателе)" to "Close DJI Fly and connect your phone to the TOP USB port of the controller (in cradle)",
        "Сброс сигнала" to "Signal Reset",
        "Сбросить в CE (завод)" to "Reset to CE (factory)",
        "Заводской регион (CE) восстановлен в пульте." to "Factory region (CE) restored in remote controller.",
        "Заводской регион (CE) восстановлен в дроне." to "Factory region (CE) restored in drone.",
        "Неизвестная модель дрона" to "Unknown drone model",
        "Отправляем параметры разработчику…" to "Sending parameters to the developer…",
        "Мы получили параметры вашего дрона и добавим модель в ближайшем обновлении." to "We received your drone's parameters and will add the model in the next update.",
        "Не удалось отправить автоматически. Нажмите кнопку, чтобы отправить параметры разработчику." to "Could not send automatically. Press the button to send parameters to the developer.",
        "Этот дрон пока не в базе. Нажмите кнопку, чтобы мы добавили его в ближайшем обновлении." to "This drone is not in the database yet. Press the button so we can add it in the next update.",
        "Отправить параметры разработчику" to "Send parameters to developer",
        "нет отпечатка модели" to "no model fingerprint",
        "Параметры отправлены разработчику" to "Parameters sent to the developer",
        "Не удалось отправить параметры" to "Failed to send parameters",
        "Обновить" to "Update",
        "Позже" to "Later",
        "Больше не показывать" to "Don't show again",
        "Отправка параметров" to "Sending parameters",
        "Батарея" to "Battery",
        "Циклы" to "Cycles",
        "Здоровье" to "Health",
        "Разброс банок" to "Cell delta",
        "Сбросить в CE" to "Reset to CE",
        "4G-модем (Cellular Dongle)" to "4G Modem (Cellular Dongle)",
        "Серийный номер дрона (ASCII)" to "Drone serial number (ASCII)",
        "Включить 4G" to "Enable 4G",
        "Выключить 4G" to "Disable 4G",
        "укажите серийный номер дрона или подключите дрон" to "enter the drone serial number or connect the drone",
        "4G-модем включён (128 кадров отправлено)." to "4G modem enabled (128 frames sent).",
        "4G-модем выключен (128 кадров отправлено)." to "4G modem disabled (128 frames sent).",
        "Транспорт" to "Transport",
        "IP-адрес пульта" to "Controller IP address",
        "Keepalive (2 с)" to "Keepalive (2 s)",
        "Остановить Keepalive" to "Stop Keepalive",
        "Подсветка (LED)" to "Arm LEDs",
        "LED Вкл" to "LED On",
        "LED Выкл" to "LED Off",
        "Подсветка лучей включена." to "Arm LEDs turned on.",
        "Подсветка лучей выключена." to "Arm LEDs turned off."
    )
}
