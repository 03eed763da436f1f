/*
 * Builds a fresh read-only map from each Russian UI string to its English text, so a Russian
 * string can be turned into English by exact key lookup. The entries are grouped by screen:
 * messages, top bar, drone states, log lines, confirm dialogs, first-run wizard, about, update
 * errors and the update dialog. Each key is the whole Russian sentence, with its punctuation,
 * spaces, dashes and format specifiers, and every value keeps the same specifiers in the same
 * order. One entry, the language label, maps to itself because it is already bilingual. The
 * function builds a new map on each call, and if a key were added twice, the later put would
 * silently replace the earlier one.
 */
package ru.valnodex.dron.okno

/**
 * English translations of the UI strings, keyed by the exact Russian text.
 */
fun englishTranslations(): Map<String, String> = buildMap {

    // ============ messages ============
    put("не записался %s", "%s was not saved")
    // Keys are compared by exact String equality, so the key must match the Russian text character
    // for character, including case and the trailing period or its absence. If the Russian text is
    // reworded and this key is not changed to match, the lookup finds nothing.
    put("На этом телефоне нет установщика приложений", "There is no app installer on this phone")
    put("Некуда отправить файл", "Nowhere to send the file")
    // The %s specifier must appear in both key and value: a translation that drops or adds a
    // specifier changes how many arguments the formatted text takes.
    put("Нет браузера: %s", "No browser: %s")
    // The key uses «» guillemets while the value uses escaped ASCII double quotes. The app name is
    // left untranslated on both sides.
    put("Разрешите SkyTune устанавливать приложения в открывшихся настройках, вернитесь и нажмите «Установить» ещё раз.", "Allow SkyTune to install apps in the settings that just opened, come back and press \"Install\" again.")

    // ============ top bar and menu ============
    put("%s · USB · подключён", "%s · USB · connected")
    // The long dash here is a separate character from a hyphen, so a key typed with a hyphen would
    // not match.
    put("SkyTune — настройка дронов DJI", "SkyTune — DJI drone setup")
    put("Бэкапы", "Backups")
    put("Все параметры", "All parameters")
    // The separators are middle-dot characters with spaces around them, and they must be copied
    // exactly into any new key of this shape.
    put("ДЕМО · %s — в дрон ничего не уходит", "DEMO · %s — nothing is sent to the drone")
    put("Идёт работа с дроном", "Working with the drone")
    put("Настройка параметров DJI", "DJI parameter setup")
    put("Не подключено", "Not connected")
    put("О программе", "About")
    put("Профили", "Profiles")
    put("Пульт", "Remote")
    put("Состояние", "Status")

    // ============ drone states ============
    put("дрон не опознан", "drone not recognised")
    // Lowercase fragments like this are pieces of longer log or status lines, so their case must
    // stay as it is in the Russian source.
    put("просили %s", "requested %s")

    // ============ log actions ============
    put("в пульт не записалось: %s", "nothing was written to the remote: %s")
    // Program names inside the sentences are kept verbatim in the English text, because they are
    // the names the user sees on screen.
    put("пульт не открылся: закрой DJI Fly и переподключи кабель", "the remote did not open: close DJI Fly and reconnect the cable")
    put("в порт %s не записалось", "nothing was written to port %s")
    put("дрон DJI", "DJI drone")
    put("порт %s не открылся: занят другой программой или отключён", "port %s did not open: it is busy with another program or disconnected")
    put("порт %s отключился", "port %s disconnected")
    // The key starts with a newline, so only text that carries that leading newline matches. The
    // value keeps the newline in the same place, so the line break stays where it was.
    put("\nвыбран интерфейс %s", "\ninterface %s selected")
    // Four %s specifiers in fixed order: interface number, class, subclass and endpoint count. The
    // English text keeps that order, so positional arguments still land in the right slots.
    put("\nинтерфейс %s: класс %s/%s, концов %s", "\ninterface %s: class %s/%s, endpoints %s")
    // The fragment begins with a comma and a space, which suggests it is appended after other
    // text. The byte unit Б becomes B, and the %s slot stays between them.
    put(", bulk %s Б", ", bulk %s B")
    put("Android не дал доступ к USB-устройству: разреши его в окне запроса", "Android did not grant access to the USB device: allow it in the request window")
    put("в USB не записалось: кабель выдернут или дрон выключен", "nothing was written to USB: the cable is unplugged or the drone is off")
    put("интерфейс %s занят: закрой DJI Fly и другие программы для дрона", "interface %s is busy: close DJI Fly and other drone programs")
    put("у устройства нет пары bulk-концов: это не полётник DJI", "the device has no pair of bulk endpoints: this is not a DJI flight controller")

    // ============ confirm dialogs ============
    put("Запись в дрон", "Writing to the drone")
    // Very long keys are the easiest to break, because any edit to one word or dash in the Russian
    // sentence leaves this entry unused.
    put("ATTI может откатываться в GPS: на свежих прошивках DJI это задокументированное поведение, и запись придётся повторять перед вылетом. В ATTI дрон не держит позицию по GPS — летайте на открытом месте и только если понимаете, что делаете.", "ATTI may roll back to GPS: on recent DJI firmware this is documented behavior, and the write will have to be repeated before flying. In ATTI the drone does not hold its position by GPS — fly in an open area and only if you understand what you are doing.")
    put("DJI Fly держит связь с дроном, и SkyTune не сможет к нему подключиться. Закройте его полностью, не только уберите с экрана.", "DJI Fly keeps a connection with the drone, and SkyTune will not be able to connect to it. Close it completely, do not just move it off the screen.")
    put("SkyTune читает и меняет настройки дронов DJI по USB: снимает значения, делает бэкап, применяет готовые профили и откатывает назад.", "SkyTune reads and changes the settings of DJI drones over USB: it takes the values, makes a backup, applies ready-made profiles and rolls them back.")
    put("SkyTune читает и меняет настройки дронов DJI прямо с телефона, по кабелю: снимает значения, делает бэкап, применяет готовые профили и откатывает назад.", "SkyTune reads and changes the settings of DJI drones right from the phone, by cable: it takes the values, makes a backup, applies ready-made profiles and rolls them back.")

    // ============ writes are blocked ============
    put("Без бэкапа запись в дрон заблокирована. Мастер можно открыть снова в любой момент: «Ещё» → «Поддержка» → «Мастер первого запуска».", "Without a backup, writing to the drone is blocked. You can open the wizard again at any time: \"More\" → \"Support\" → \"First-run wizard\".")
    put("Без бэкапа запись в дрон заблокирована. Мастер можно открыть снова в любой момент: «О программе» → «Мастер первого запуска».", "Without a backup, writing to the drone is blocked. You can open the wizard again at any time: \"About\" → \"First-run wizard\".")
    put("Добро пожаловать в SkyTune", "Welcome to SkyTune")

    // ============ wizard body ============
    put("SkyTune подключится сам, как только увидит порт. Порта нет — выключите дрон и повторите по порядку: Mini 2 держит порт лишь несколько секунд, если его не открыть. Проверку ниже можно запустить в любой момент.", "SkyTune connects by itself as soon as it sees the port. No port — switch the drone off and repeat in order: Mini 2 keeps the port for only a few seconds unless it is opened. You can run the check below at any time.")
    put("Закройте DJI Fly и DJI Assistant 2", "Close DJI Fly and DJI Assistant 2")
    put("Закройте DJI Fly на этом телефоне", "Close DJI Fly on this phone")
    // The number 20 here is plain text, not a placeholder, so changing the wait time means editing
    // both the key and the value.
    put("Включите дрон без кабеля и подождите 20 секунд, пока он загрузится. Потом вставьте кабель USB-C с передачей данных (не только зарядный) в порт дрона на корпусе, не в пульт.", "Switch the drone on without the cable and wait 20 seconds for it to boot. Then plug a USB-C data cable (not charge-only) into the port on the drone body, not into the controller.")
    put("Когда Android спросит про доступ к USB для SkyTune, выберите «Разрешить». Проверку ниже можно запустить в любой момент.", "When Android asks about USB access for SkyTune, choose \"Allow\". You can run the check below at any time.")
    put("Нужен телефон с USB OTG и кабель USB-C — USB-C или переходник OTG — в порт дрона. Включите дрон без кабеля, подождите 20 секунд и только потом вставьте кабель.", "You need a phone with USB OTG and a USB-C cable — USB-C or an OTG adapter — into the drone's port. Switch the drone on without the cable, wait 20 seconds and only then plug the cable in.")
    // Like the pair above, these two entries differ only in the wording of the tab and buttons,
    // and both must stay in the map for either wording to be found.
    put("Откройте вкладку «Состояние»: нажмите «Снимок», затем «Бэкап». Снимок только читает дрон, бэкап сохраняет текущие значения.", "Open the \"Status\" tab: press \"Snapshot\", then \"Backup\". A snapshot only reads the drone; a backup saves the current values.")
    put("Откройте раздел «Состояние»: нажмите «Снять снимок», затем «Сделать бэкап». Снимок только читает дрон, бэкап сохраняет текущие значения.", "Open the \"Status\" section: press \"Take snapshot\", then \"Make backup\". A snapshot only reads the drone; a backup saves the current values.")
    put("Перед любой записью программа требует снимок и бэкап — так всё можно вернуть как было. Следующие шаги подготовят дрон.", "Before any write the program requires a snapshot and a backup — so everything can be put back as it was. The next steps will prepare the drone.")
    put("Подключите дрон кабелем", "Connect the drone by cable")
    put("Снимок и бэкап", "Snapshot and backup")
    put("Эти программы держат порт дрона, и SkyTune к нему не пробьётся. Закройте обе полностью, не только окно.", "These programs hold the drone's port, and SkyTune will not get through to it. Close both completely, not just the window.")

    // ============ wizard buttons ============
    put("Готово", "Done")
    put("Далее", "Next")
    put("Назад", "Back")
    put("Открыть «Состояние»", "Open \"Status\"")
    put("Пропустить", "Skip")
    // Two %d slots: the current step number, then the total, for example 2 and 5 give "Step 2 of
    // 5". Swapping their order in the value would swap the numbers shown.
    put("Шаг %d из %d", "Step %d of %d")
    // The key contains a single ellipsis character in "1…7", not three dots, and a key typed with
    // periods would not match.
    put("Ctrl+1…7 — разделы по порядку меню · F1 — это окно · Esc — закрыть окно поверх экрана · Tab — по кнопкам", "Ctrl+1…7 — sections in menu order · F1 — this window · Esc — close the window on top · Tab — move between buttons")

    // ============ license names ============
    put("GPL 2.0 с Classpath Exception", "GPL 2.0 with Classpath Exception")
    // Library and license names stay as they are. Only the Russian words in parentheses are
    // translated.
    put("jSerialComm (COM-порты)", "jSerialComm (COM ports)")

    // ============ about ============
    put("Версия %s · настройка параметров дронов DJI по USB", "Version %s · DJI drone parameter setup over USB")
    put("Версия, система, дрон (серийник — маской), статус лицензии, значения и журнал — одним файлом. Ключ и файл лицензии в отчёт не попадают.", "Version, system, drone (serial number masked), license status, values and the log — in one file. The license key and license file are not included in the report.")
    put("Горячие клавиши", "Hotkeys")
    put("Данные программы", "Program data")
    // Kotlin needs the backslash escaped in source, so the actual key and value each hold a single
    // backslash between the two path parts.
    put("Документы\\SkyTune", "Documents\\SkyTune")
    put("Журнал действий", "Action log")
    put("Журнал пуст", "The log is empty")
    put("Журнал скопирован: вставьте его в письмо поддержке", "Log copied: paste it into the email to support")
    put("Закрыть · Esc", "Close · Esc")
    put("Закрыть сразу", "Close now")
    put("Здесь появятся подключения, снимки, бэкапы и записи в дрон.", "Connections, snapshots, backups and writes to the drone will appear here.")
    put("Короткие шаги: закрыть программы DJI, подключить дрон кабелем, сделать снимок и бэкап.", "Short steps: close the DJI programs, connect the drone by cable, take a snapshot and a backup.")
    put("Лицензии", "Licenses")
    put("Не закрывать", "Do not close")
    // The key must match the whole two-sentence text, including the dash between clauses, for the
    // English version to be used.
    put("Окно закроется само, как только она закончится. Если закрыть сразу посреди записи, часть параметров останется записанной без перечитывания — тогда подключитесь снова и сверьте с бэкапом.", "The window will close by itself as soon as it finishes. If you close it right away in the middle of a write, some parameters will stay written without read-back — then connect again and compare with the backup.")
    put("Открыть мастер", "Open wizard")
    put("Открыть папку", "Open folder")
    put("Отчёт для поддержки", "Report for support")
    // The %s slot receives the report location, and the value keeps it at the same place in the
    // sentence.
    put("Отчёт сохранён в %s: приложите его к письму в поддержку", "Report saved to %s: attach it to the email to support")
    put("Отчёт: %s", "Report: %s")
    put("Сайт и обновления", "Website and updates")
    put("Сайт программы появится позже — ссылка будет здесь.", "The program's website will appear later — the link will be here.")
    put("Скопировать журнал", "Copy log")
    put("Скрыть текст OFL", "Hide OFL text")
    // One %s for the folder. The rest is fixed text, so listing more data types means changing
    // both sides.
    put("Снимки, бэкапы, лицензии, журнал и настройки окна — в папке %s. Переустановка программы их не трогает.", "Snapshots, backups, licenses, the log and window settings are in the folder %s. Reinstalling the program does not touch them.")
    put("Сохранить отчёт", "Save report")
    put("Среда Java (Eclipse Temurin)", "Java runtime (Eclipse Temurin)")
    put("Текст лицензии шрифтов (OFL)", "Font license text (OFL)")
    put("Что и когда делалось с дроном и что в него записано. Если что-то пошло не так — скопируйте журнал и отправьте в поддержку.", "What was done with the drone and when, and what was written to it. If something went wrong, copy the log and send it to support.")
    put("Шрифт JetBrains Mono", "JetBrains Mono font")
    put("Шрифт Manrope", "Manrope font")

    // ============ language label ============
    put("Язык / Language", "Язык / Language")

    // ============ update errors ============
    put("для этой системы в обновлении нет установщика", "there is no installer for this system in the update")
    // Update errors are lowercase fragments, which suggests they are inserted into a larger
    // message. Their casing and lack of a final period must match the source.
    put("защищённое соединение не удалось: проверьте дату и время на устройстве", "the secure connection failed: check the date and time on the device")
    put("контрольная сумма не совпала: файл повреждён или подменён, запускать его нельзя", "the checksum did not match: the file is damaged or tampered with and must not be run")
    put("манифест обновлений не читается или не подписан", "the update manifest cannot be read or is not signed")
    put("манифест обновлений слишком большой", "the update manifest is too large")
    put("не найден адрес сайта обновлений: проверьте интернет", "the update site address was not found: check your internet connection")
    put("не удалось запустить установщик", "could not start the installer")
    put("не удалось скачать", "could not download")
    put("не удалось скачать обновление", "could not download the update")
    put("не удалось создать папку для обновления", "could not create a folder for the update")
    put("не удалось сохранить файл: нет места или нет прав на папку", "could not save the file: no space or no permission for the folder")
    put("неверный адрес манифеста обновлений", "invalid update manifest address")
    put("нет связи с сайтом обновлений", "no connection to the update site")
    // This key and the one above differ only in the suffix after the colon. Both are kept so that
    // either form of the message finds its translation.
    put("нет связи с сайтом обновлений: проверьте интернет", "no connection to the update site: check your internet connection")
    put("обновление подписано ключом, которого эта версия не знает: скачайте свежую версию на сайте", "the update is signed with a key this version does not know: download the latest version from the website")
    put("ошибка проверки обновлений", "update check error")
    put("подпись манифеста обновлений не сходится: обновление не предлагается", "the update manifest signature does not match: the update is not offered")
    put("размер установщика в манифесте неправдоподобный", "the installer size in the manifest is implausible")
    put("размер файла на сайте не совпадает с обещанным: скачивать не будем", "the file size on the site does not match the promised one: will not download")
    put("сайт обновлений не отвечает: попробуйте позже", "the update site is not responding: try again later")
    // %d takes an integer, for example 404 gives "the update site replied 404", so the slot must
    // stay %d rather than %s.
    put("сайт обновлений ответил %d", "the update site replied %d")
    put("скачивание отменено", "download canceled")
    put("ссылка на установщик не https: скачивать не будем", "the installer link is not https: will not download")
    put("файл изменился после скачивания и не прошёл проверку: скачайте его заново", "the file changed after download and failed the check: download it again")
    put("файл на сайте больше обещанного: скачивать не будем", "the file on the site is larger than promised: will not download")
    // Two %d slots in order, bytes received then bytes expected, for example 512 and 2048 give
    // "(512 of 2048 bytes)".
    put("файл скачан не полностью (%d из %d байт): повторите", "the file was downloaded incompletely (%d of %d bytes): try again")

    // ============ update dialog ============
    put("%.1f МБ", "%.1f MB")
    // The capitalized form ending in a period is a separate key from the lowercase update-error
    // entry with the same words. Text with the other case or punctuation finds only its own entry.
    put("Для этой системы в обновлении нет установщика.", "There is no installer for this system in the update.")
    put("Доступна версия %s", "Version %s is available")
    put("Запустить установщик", "Run installer")
    // The key ends with a period after %s, and text that lacks that period will not match this
    // entry.
    put("Не получилось: %s.", "Failed: %s.")
    put("Отмена", "Cancel")
    put("Показать файл", "Show file")
    put("Проверить обновления", "Check for updates")
    put("Проверка обновлений заработает после запуска сайта программы.", "Update checking will start working after the program's website launches.")
    // Both slots are %s, so the sizes arrive as ready-made text, such as the "%.1f MB" string from
    // the entry above.
    put("Скачано %s из %s", "Downloaded %s of %s")
    // This is the last entry. New strings must be added inside the buildMap block before its
    // closing brace so they become part of the returned map.
    put("Скачать", "Download")
}
