/*
 * Holds a fixed table that pairs Russian interface, status and error texts with English ones,
 * keyed by the exact Russian wording. A caller looks a text up in the map that translations
 * returns. Map.get returns null on a miss, so a text absent from the table comes back as null and
 * the caller has to choose its own fallback. Nothing is cached or shared between calls, and no
 * call has to come first.
 */
package ru.valnodex.dron.okno

/**
 * A Kotlin object, so it has one instance and no constructor, and it keeps no fields: the table
 * exists only inside translations. Lookup is case-sensitive and matches the whole string. That is
 * why both the mixed-case and the all-capitals form of the marked-parameter counter are listed,
 * and why the two reading-and-snapshot labels, which differ only in one word ending, each have
 * their own entry pointing to the same English text. The bare profile word and the profile name in
 * quotes are separate keys for the same reason.
 */
object LocalizedMessages {
    /**
     * Lets Java callers reach translations as a static method, without going through INSTANCE.
     */
    @JvmStatic
    fun translations(): Map<String, String> {
        // mapOf builds a new read-only map on every call and keeps the pairs in the order written
        // here; if a key were listed twice, the later pair would win. Keys containing %s are
        // format templates, and each English value keeps the same count and order of %s, so one
        // argument list can be passed to String.format with either text. For example, the counter
        // template with 3 and 10 gives "Parameters: 3 of 10 marked": marked comes first and total
        // second, as in the Russian. Russian guillemets around a profile name become straight
        // quotes in English.
        return mapOf(
            "модель не опознана" to "model not recognised",
            "нет бэкапа %s" to "no backup %s",
            "нет лицензии" to "no license",
            "нет лицензии на этот дрон" to "no license for this drone",
            "нет подключения" to "no connection",
            "правка параметра" to "parameter edit",
            "принято как есть" to "accepted as is",
            "профиль" to "profile",
            "профиль «%s»" to "profile \"%s\"",
            "сервер лицензий не подключён" to "the license server is not connected",
            "сначала бэкап" to "backup first",
            "сначала запишите что-нибудь в демо-дрон: профиль или параметр" to "first write something to the demo drone: a profile or a parameter",
            "сначала сними снимок" to "take a snapshot first",
            "сначала снимок" to "snapshot first",
            "файл лицензии подделан или подписан не нами" to "the license file is forged or signed by someone else",
            "это демо-дрон, лицензия ему не нужна: подключи настоящий" to "this is a demo drone, it needs no license: connect a real one",
            "это можно только в демо-дроне" to "this is only possible with the demo drone",
            "это не файл бэкапа SkyTune" to "this is not a SkyTune backup file",
            "это не файл лицензии" to "this is not a license file",
            "этого дрона" to "this drone",
            "Профиль из файла" to "Profile from file",
            "отметь хотя бы один параметр" to "mark at least one parameter",
            "профиль %s не найден" to "profile %s not found",
            "у профиля должно быть название" to "the profile must have a name",
            "это не файл профиля SkyTune: %s" to "this is not a SkyTune profile file: %s",
            "В файл" to "To file",
            "Название" to "Name",
            "Описание" to "Description",
            "Описание (необязательно)" to "Description (optional)",
            "Параметры: отмечено %s из %s" to "Parameters: %s of %s marked",
            "Переименование: %s" to "Rename: %s",
            "Переименовать" to "Rename",
            "Профиль «%s» сохранён: %s параметров" to "Profile \"%s\" saved: %s parameters",
            "Профиль «%s» удалён" to "Profile \"%s\" deleted",
            "Профиль в файл: %s" to "Profile to file: %s",
            "Профиль сохранён в файл %s — его можно отправить другому пилоту" to "The profile was saved to file %s — you can send it to another pilot",
            "Свой профиль из дрона" to "Your own profile from the drone",
            "Сохранить" to "Save",
            "Сохранить профиль" to "Save profile",
            "Сохраняет текущие значения подключённого дрона набором: потом его можно записать в этот или другой дрон той же модели, отдать файлом. Отмечено то, что отличается от завода." to "Saves the current values of the connected drone as a set: later it can be written to this or another drone of the same model, or shared as a file. What differs from factory is marked.",
            "Удалить" to "Delete",
            "Удалить профиль «%s»? В дроне ничего не меняется, удаляется только файл профиля." to "Delete the profile \"%s\"? Nothing changes in the drone; only the profile file is deleted.",
            "ПАРАМЕТРЫ: ОТМЕЧЕНО %s ИЗ %s" to "PARAMETERS: %s OF %s MARKED",
            "Поделиться файлом" to "Share the file",
            "Свой профиль" to "Your own profile",
            "Текущие значения дрона одним набором: записать потом в этот или другой дрон, отдать файлом" to "The drone's current values as one set: write them later to this or another drone, or share as a file",
            "Удаление профиля" to "Deleting a profile",
            "изменено · " to "changed · ",
            "Без него лицензию не привязать. Переподключи дрон; если не помогает — напиши в поддержку." to "Without it the license cannot be bound. Reconnect the drone; if that does not help, write to support.",
            "Бэкап параметров" to "Parameter backup",
            "Демо-дрон" to "Demo drone",
            "Демо-дрон: запись в него тоже работает" to "Demo drone: writing to it works too",
            "Дрон %s · серийник %s · лицензия %s" to "Drone %s · serial number %s · license %s",
            "Дрон не отдал серийный номер" to "The drone did not provide a serial number",
            "Дрон не подключён" to "Drone not connected",
            "Другие" to "Other",
            "Запись в дрон закрыта, всё остальное работает. Введи ключ или загрузи файл лицензии." to "Writing to the drone is closed, everything else works. Enter a key or load a license file.",
            "Запись параметров в дрон" to "Writing parameters to the drone",
            "Лицензии на этот дрон нет" to "There is no license for this drone",
            "Лицензия активна" to "License active",
            "Лицензия не нужна: запись идёт в память программы, в железо ничего не уходит." to "No license needed: writes go to the program's memory, nothing is sent to hardware.",
            "Он повреждён или выдан другому дрону. Введи ключ заново или загрузи правильный файл." to "It is damaged or was issued for another drone. Enter the key again or load the right file.",
            "Откат из бэкапа" to "Rollback from backup",
            "Подключение дрона по USB" to "Connecting the drone over USB",
            "Подключи дрон, и здесь появится статус его лицензии." to "Connect a drone, and its license status will appear here.",
            "Применение профилей" to "Applying profiles",
            "Просмотр «было → будет» для любого профиля" to "Viewing \"was → will be\" for any profile",
            "Файл лицензии не подходит" to "The license file does not fit",
            "Чтение параметров и снимка" to "Reading parameters and the snapshot",
            "Чтение параметров и снимок" to "Reading parameters and the snapshot",
            "вне пределов" to "outside the limits",
            "не подходит" to "does not fit",
            "Доступно после подключения" to "Available after connecting",
            "подходит" to "fits",
            "точно" to "sure",
        )
    }
}
