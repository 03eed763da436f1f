@file:JvmName("UiStrings")

package ru.valnodex.dron.okno

/**
 * Английский перевод русских надписей интерфейса — ключ-в-ключ.
 */
fun translations(): Map<String, String> = mapOf(
    "неверный адрес сервера лицензий: %s" to
        "invalid license server address: %s",
    "нет связи с сервером лицензий: для привязки нужен интернет один раз" to
        "no connection to the license server: an internet connection is needed once to bind the key",
    "сервер лицензий ответил %s" to
        "the license server replied %s",
    "сервер лицензий пока не подключён: возьми файл лицензии у продавца и загрузи его" to
        "the license server is not connected yet: get the license file from the seller and load it",
    "%s: %s вне пределов дрона %s…%s" to
        "%s: %s is outside the drone's limits %s…%s",
    "%s: размер %s не совпадает с типом %s" to
        "%s: size %s does not match type %s",
    "в бэкапе нет %s: сделай бэкап заново" to
        "%s is not in the backup: make a new backup",
    "нет бэкапа с этого снимка: сделай бэкап" to
        "no backup for this snapshot: make a backup",
    "полётник не ответил. Закрой DJI Fly и DJI Assistant 2, включи дрон" to
        "the flight controller did not answer. Close DJI Fly and DJI Assistant 2 and switch the drone on",
    "прошивка сменилась после снимка: сними снимок заново" to
        "the firmware changed after the snapshot: take a new snapshot",
    "связь оборвалась на %s: %s" to
        "connection lost at %s: %s",
    "не удалось запустить установщик: %s" to
        "could not start the installer: %s",
    "файл «%s» слишком большой — это не он" to
        "the file \"%s\" is too large — this is not it",
    " · дрон %s" to
        " · drone %s",
    " · другой дрон" to
        " · another drone",
    " · подключён" to
        " · connected",
    "Бэкап %s" to
        "Backup %s",
    "Бэкап %s сохранён в файл %s" to
        "Backup %s saved to file %s",
    "Бэкап SkyTune" to
        "SkyTune backup",
    "Бэкап в файл: %s" to
        "Backup to file: %s",
    "Бэкап из файла: %s" to
        "Backup from file: %s",
    "Бэкап не читается." to
        "The backup cannot be read.",
    "Бэкап — копия настроек дрона до правок, из него всё возвращается одной кнопкой. Делается в разделе «Состояние» после снимка; запись в дрон без бэкапа закрыта." to
        "A backup is a copy of the drone's settings from before any changes; one button restores everything from it. It is made in the \"Status\" section after a snapshot; writing to the drone is locked without a backup.",
    "Бэкапов пока нет" to
        "No backups yet",
    "Бэкапы с разных прошивок или моделей: часть параметров может называться иначе." to
        "The backups come from different firmware versions or models: some parameters may be named differently.",
    "Бэкапы сняты с разных прошивок или моделей: часть параметров может называться иначе." to
        "The backups come from different firmware versions or models: some parameters may be named differently.",
    "Бэкапы совпадают" to
        "The backups match",
    "Бэкапы совпадают: %s значений одинаковы." to
        "The backups match: %s values are identical.",
    "В бэкапе" to
        "In the backup",
    "Вернуть в дрон все значения из бэкапа %s?" to
        "Restore all values from backup %s to the drone?",
    "Выберите бэкап" to
        "Select a backup",
    "Дрон" to
        "Drone",
    "Загрузить из файла" to
        "Load from file",
    "Значений" to
        "Values",
    "Они появляются на вкладке «Состояние», кнопкой «Бэкап»." to
        "They appear on the \"Status\" tab with the \"Backup\" button.",
    "Откатить из этого бэкапа" to
        "Restore from this backup",
    "Откатить можно только подключённый дрон с этим отпечатком и снятым снимком." to
        "Only the connected drone with this fingerprint and a taken snapshot can be restored.",
    "Откатить можно только подключённый дрон, с которого снят этот бэкап, и после снимка." to
        "Only the connected drone this backup was taken from can be restored, and only after a snapshot.",
    "Отличается от дрона" to
        "Differs from the drone",
    "Отличается от дрона: %s из %s" to
        "Differs from the drone: %s of %s",
    "Отличий: %s" to
        "Differences: %s",
    "Параметр" to
        "Parameter",
    "Перейти в «Состояние»" to
        "Go to \"Status\"",
    "Сейчас" to
        "Now",
    "Слева — бэкапы по дронам, свежие сверху. Здесь будут значения, отличия от дрона и откат." to
        "On the left are backups by drone, newest first. Values, differences from the drone and restore will appear here.",
    "Сохранить бэкап" to
        "Save backup",
    "Сохранить в файл" to
        "Save to file",
    "Сравнить с другим бэкапом" to
        "Compare with another backup",
    "Хранятся в памяти телефона, по дронам" to
        "Stored in the phone's memory, by drone",
    "выберите, с каким:" to
        "choose which one:",
    "загружен из файла" to
        "loaded from a file",
    "нет" to
        "no",
    "подключён" to
        "connected",
    "прошивка %s" to
        "firmware %s",
    "сейчас %s" to
        "now %s",
    "тот %s" to
        "that one %s",
    "этот %s" to
        "this one %s",
    "← Все бэкапы" to "← All backups",
    "Android не дал доступ к устройству. Нажмите ещё раз и выберите «Разрешить»." to
        "Android did not grant access to the device. Tap again and choose \"Allow\".",
    "USB на этом устройстве недоступен." to
        "USB is not available on this device.",
    "Демо-дрон подключён" to
        "Demo drone connected",
    "Дрон не найден" to
        "Drone not found",
    "Дрон по USB-C" to
        "Drone over USB-C",
    "Дрон подключён" to
        "Drone connected",
    "Кабель USB-C — USB-C (или OTG-переходник) от телефона в порт дрона" to
        "A USB-C to USB-C cable (or an OTG adapter) from the phone to the drone's port",
    "Модель демо-дрона" to
        "Demo drone model",
    "Обновить список" to
        "Refresh list",
    "ПРОВЕРКА ПОДКЛЮЧЕНИЯ" to
        "CONNECTION CHECK",
    "Параметров" to
        "Parameters",
    "Поддельный дрон в памяти по таблице модели. Всё как с настоящим, в железо ничего не уходит." to
        "A fake drone in memory built from the model's table. Everything works like the real one; nothing is sent to hardware.",
    "Подключение по кабелю или демо без железа" to
        "Connect by cable, or try the demo without hardware",
    "Подробности USB (для поддержки)" to
        "USB details (for support)",
    "Выключите дрон, включите без кабеля, подождите 20 секунд и вставьте кабель. Android спросит, открыть ли SkyTune: отметьте «Всегда» и нажмите «ОК» сразу — порт держится лишь несколько секунд." to
        "Switch the drone off, switch it on without the cable, wait 20 seconds and plug the cable in. Android will ask whether to open SkyTune: tick «Always» and tap OK right away — the port stays open for only a few seconds.",
    "Скрыть подробности USB" to
        "Hide USB details",
    "Включите дрон без кабеля, подождите 20 секунд и только потом вставьте кабель — SkyTune подключится сам" to
        "Switch the drone on without the cable, wait 20 seconds and only then plug the cable in — SkyTune connects by itself",
    "Телефон кабелем прямо в порт дрона (USB OTG)." to
        "The phone connects by cable straight to the drone's port (USB OTG).",
    "модель · %s" to
        "model · %s",
    "не DJI — вряд ли дрон" to
        "not DJI — unlikely to be a drone",
    "не опознана" to
        "not recognised",
    "устройство DJI · нажмите, чтобы подключить" to
        "DJI device · tap to connect",
    "Активировать" to
        "Activate",
    "Бесплатно" to
        "Free",
    "Демо-дрон лицензии не требует. Подключи настоящий дрон, чтобы привязать ключ." to
        "A demo drone needs no license. Connect a real drone to bind a key.",
    "Демо-дрон лицензии не требует. Подключите настоящий дрон, чтобы привязать ключ." to
        "A demo drone needs no license. Connect a real drone to bind a key.",
    "Для привязки нужен интернет один раз. Ключ навсегда остаётся на этом дроне и работает с любого компьютера и телефона." to
        "An internet connection is needed once to bind the key. The key stays on this drone for good and works from any computer or phone.",
    "Для привязки нужен интернет один раз. Ключ остаётся на этом дроне и работает с любого компьютера и телефона." to
        "An internet connection is needed once to bind the key. The key stays on this drone and works from any computer or phone.",
    "Загрузить файл лицензии" to
        "Load license file",
    "Закрыть" to
        "Close",
    "Запись в дрон открывается лицензией: одна лицензия — один дрон, навсегда. Читать, снимать и делать бэкапы можно без неё." to
        "Writing to the drone is unlocked by a license: one license — one drone, forever. Reading, taking snapshots and making backups work without it.",
    "Ключ лицензии" to
        "License key",
    "Купить лицензию" to
        "Buy a license",
    "Лицензия: %s" to
        "License: %s",
    "Нужна лицензия" to
        "License required",
    "Одна лицензия — один дрон, навсегда" to
        "One license — one drone, forever",
    "Открыть «Лицензия»" to
        "Open \"License\"",
    "По лицензии" to
        "With a license",
    "Покупка откроется после запуска сайта" to
        "Purchase will open once the website launches",
    "Сначала подключи дрон: ключ привязывается к его серийному номеру." to
        "Connect the drone first: the key is bound to its serial number.",
    "Сначала подключите дрон: ключ привязывается к его серийному номеру." to
        "Connect the drone first: the key is bound to its serial number.",
    "Файл лицензии SkyTune" to
        "SkyTune license file",
    ", показаны первые 300" to
        ", first 300 shown",
    "SkyTune ещё не писал этот параметр." to
        "SkyTune has not written this parameter yet.",
    "SkyTune ещё не писал этот параметр. Записи появятся здесь из журнала действий." to
        "SkyTune has not written this parameter yet. Entries will appear here from the action log.",
    "Выберите параметр" to
        "Select a parameter",
    "Выберите параметр и нажмите звёздочку — он будет здесь и сверху списка." to
        "Select a parameter and tap the star — it will appear here and at the top of the list.",
    "Завод" to
        "Factory",
    "Записать" to
        "Write",
    "Запись заблокирована: %s." to
        "Writing is blocked: %s.",
    "ИСТОРИЯ ИЗМЕНЕНИЙ" to
        "CHANGE HISTORY",
    "Избранных пока нет" to
        "No favorites yet",
    "Имя или описание: высота, спуск…" to
        "Name or description: height, descent…",
    "История изменений" to
        "Change history",
    "Ищется по имени и по описанию: «высота», «спуск», «батарея», «max_height»." to
        "Search matches the parameter name and the description: \"height\", \"descent\", \"battery\", \"max_height\".",
    "Ищется по имени параметра и по русскому описанию: «высота», «спуск», «батарея», «max_height»." to
        "Search matches the parameter name and the description: \"height\", \"descent\", \"battery\", \"max_height\".",
    "Найдено %s из %s" to
        "Found %s of %s",
    "Найдено: %s из %s" to
        "Found: %s of %s",
    "Ничего не найдено" to
        "Nothing found",
    "Новое значение" to
        "New value",
    "Нужен снимок" to
        "A snapshot is needed",
    "Он берётся из снимка дрона: в разделе «Состояние» нажмите «Снять снимок». Это только чтение, в дрон ничего не пишется." to
        "It is taken from the drone's snapshot: in the \"Status\" section press \"Take snapshot\". This only reads; nothing is written to the drone.",
    "Откройте параметр и нажмите звёздочку — он будет здесь и сверху списка." to
        "Open a parameter and tap the star — it will appear here and at the top of the list.",
    "Писать %s = %s? Если его нет в бэкапе, сначала сделается бэкап с ним." to
        "Write %s = %s? If it is not in the backup, a backup including it is made first.",
    "Поиск по имени или описанию" to
        "Search by name or description",
    "Пределы" to
        "Limits",
    "Прочитать" to
        "Read",
    "Прочитать из дрона" to
        "Read from the drone",
    "Слева — все параметры из снимка. Здесь появятся описание, завод, пределы, текущее значение, правка и история." to
        "On the left are all parameters from the snapshot. Description, factory value, limits, current value, editing and history will appear here.",
    "Список параметров берётся из снимка дрона: «Снимок» на вкладке «Состояние»." to
        "The parameter list comes from the drone's snapshot: \"Snapshot\" on the \"Status\" tab.",
    "Список параметров пуст" to
        "The parameter list is empty",
    "Таблица %s · номер %s · тип %s · размер %s" to
        "Table %s · number %s · type %s · size %s"
)
