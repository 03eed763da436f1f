package ru.valnodex.dron.okno

/**
 * Класс, обрабатывающий выбор файла для импорта.
 */
class ImportFileAction(
    private val desktop: Dialogi,
    private val session: Seans
) {
    
    /**
     * Delegates entirely to izFajla; this action holds no state of its own.
     */
    fun importFile() {
        izFajla(desktop, session)
    }
}

/** The session and the desktop dialogs under the names some screen helpers take them by. */
typealias Seans = Session
typealias Dialogi = DesktopActions
