/*
 * Builds the first-run wizard as four MasterStep values and supplies one standalone ATTI warning
 * text. buildSteps reduces the DeviceType to a single pc flag, and each step picks its computer or
 * phone wording from that flag. Every visible string goes through the private translate extension
 * before it is stored, so the steps hold already-translated text. attiWarning does not depend on
 * the device type.
 */
package ru.valnodex.dron.okno

// Шаги мастера первого запуска; тексты зависят от того, где запущена программа: на компьютере или на телефоне.
fun buildSteps(type: DeviceType): List<MasterStep> {
    // Only KOMPYUTER counts as a computer; any other DeviceType value gets the phone texts.
    val pc = type == DeviceType.KOMPYUTER
    // First step, and the only one that sets showLanguage.
    val privet = MasterStep(
        id = "privet",
        title = "Добро пожаловать в SkyTune".translate(),
        lines = listOf(
            if (pc) "SkyTune читает и меняет настройки дронов DJI по USB: снимает значения, делает бэкап, применяет готовые профили и откатывает назад.".translate()
            else "SkyTune читает и меняет настройки дронов DJI прямо с телефона, по кабелю: снимает значения, делает бэкап, применяет готовые профили и откатывает назад.".translate(),
            "Перед любой записью программа требует снимок и бэкап — так всё можно вернуть как было. Следующие шаги подготовят дрон.".translate()
        ),
        icon = "dron",
        showLanguage = true
    )
    // Both the title and the line branch on pc: the computer version names two programs to close,
    // the phone version names only DJI Fly.
    val zakryt = MasterStep(
        id = "zakryt",
        title = if (pc) "Закройте DJI Fly и DJI Assistant 2".translate()
        else "Закройте DJI Fly на этом телефоне".translate(),
        lines = listOf(
            if (pc) "Эти программы держат порт дрона, и SkyTune к нему не пробьётся. Закройте обе полностью, не только окно.".translate()
            else "DJI Fly держит связь с дроном, и SkyTune не сможет к нему подключиться. Закройте его полностью, не только уберите с экрана.".translate()
        ),
        icon = "preduprezhdenie"
    )
    // The only step with the connection check. The order in the text (power on, wait 20 seconds, then the cable) is
    // part of the instruction.
    val kabel = MasterStep(
        id = "kabel",
        title = "Подключите дрон кабелем".translate(),
        lines = listOf(
            if (pc) "Включите дрон без кабеля и подождите 20 секунд, пока он загрузится. Потом вставьте кабель USB-C с передачей данных (не только зарядный) в порт дрона на корпусе, не в пульт.".translate()
            else "Нужен телефон с USB OTG и кабель USB-C — USB-C или переходник OTG — в порт дрона. Включите дрон без кабеля, подождите 20 секунд и только потом вставьте кабель.".translate(),
            if (pc) "SkyTune подключится сам, как только увидит порт. Порта нет — выключите дрон и повторите по порядку: Mini 2 держит порт лишь несколько секунд, если его не открыть. Проверку ниже можно запустить в любой момент.".translate()
            else "Когда Android спросит про доступ к USB для SkyTune, выберите «Разрешить». Проверку ниже можно запустить в любой момент.".translate()
        ),
        icon = "usb",
        showConnection = true
    )
    // The quoted button and tab names differ between variants (for example «Снять снимок» on
    // computer versus «Снимок» on phone), as do the paths for reopening the wizard.
    val bekap = MasterStep(
        id = "bekap",
        title = "Снимок и бэкап".translate(),
        lines = listOf(
            if (pc) "Откройте раздел «Состояние»: нажмите «Снять снимок», затем «Сделать бэкап». Снимок только читает дрон, бэкап сохраняет текущие значения.".translate()
            else "Откройте вкладку «Состояние»: нажмите «Снимок», затем «Бэкап». Снимок только читает дрон, бэкап сохраняет текущие значения.".translate(),
            if (pc) "Без бэкапа запись в дрон заблокирована. Мастер можно открыть снова в любой момент: «О программе» → «Мастер первого запуска».".translate()
            else "Без бэкапа запись в дрон заблокирована. Мастер можно открыть снова в любой момент: «Ещё» → «Поддержка» → «Мастер первого запуска».".translate()
        ),
        icon = "shchit-ok"
    )
    // The list order sets the step order, and each id is distinct.
    return listOf(privet, zakryt, kabel, bekap)
}

/**
 * The text is the same for both device types and is translated again on each call.
 */
fun attiWarning(): String =
    "ATTI может откатываться в GPS: на свежих прошивках DJI это задокументированное поведение, и запись придётся повторять перед вылетом. В ATTI дрон не держит позицию по GPS — летайте на открытом месте и только если понимаете, что делаете.".translate()

/**
 * The Russian literal itself is the argument to Strings.get, so changing a literal's wording
 * changes what is looked up.
 */
private fun String.translate(): String = Strings.get(this)
