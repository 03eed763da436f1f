/*
 * Declares desktop operations and an implementation over AWT file dialogs, Desktop, the system
 * clipboard and ProcessBuilder. Each dialog is modal: showing it blocks until the user picks or
 * cancels, then it is disposed and its file name read, where null means cancelled. Browser, open
 * and clipboard failures are swallowed, while oversized files and msiexec launch failures throw
 * IllegalStateException through error.
 */
package ru.valnodex.dron.okno

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException
import java.net.URI

interface DesktopActions {
    fun otkrytTekst(title: String, maxSize: Long = 2_000_000L): String?
    fun saveTextFile(title: String, defaultName: String, content: String): Boolean
    fun openUrl(url: String)
    fun openFile(file: File)

    /**
     * Runs an `.msi` installer via `msiexec /i`; does nothing by default.
     */
    fun installMsi(file: File) {}
    fun copyToClipboard(text: String)
    object DesktopActionsImpl : DesktopActions {
        override fun otkrytTekst(title: String, maxSize: Long): String? {
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
            dialog.isVisible = true
            dialog.dispose()
            // Cancel yields null instead of an exception.
            val name = dialog.file ?: return null
            val file = File(dialog.directory, name)
            // Length is in bytes, so with the default 2_000_000 a 2_000_001-byte file throws
            // before any reading.
            if (file.length() > maxSize) error(Strings["файл «%s» слишком большой — это не он", name])
            return file.readText(Charsets.UTF_8)
        }

        override fun saveTextFile(title: String, defaultName: String, content: String): Boolean {
            val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
            dialog.file = defaultName
            dialog.isVisible = true
            dialog.dispose()
            // Cancel returns false; otherwise writeText creates or overwrites the file and I/O
            // errors propagate.
            val name = dialog.file ?: return false
            val file = File(dialog.directory, name)
            file.writeText(content, Charsets.UTF_8)
            return true
        }

        override fun openUrl(url: String) = runCatching { Desktop.getDesktop().browse(URI(url)) }.getOrDefault(Unit)
        // mkdirs runs first, so a missing path becomes a directory before opening; exceptions from
        // either step are discarded.
        override fun openFile(file: File) = runCatching {
            file.mkdirs()
            Desktop.getDesktop().open(file)
        }.getOrDefault(Unit)
        override fun copyToClipboard(text: String) = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }.getOrDefault(Unit)

        override fun installMsi(file: File) {
            try {
                // Only a launch IOException is caught; the installer's own outcome is never
                // checked.
                ProcessBuilder("msiexec", "/i", file.absolutePath).start() // не ждём завершения установщика
            } catch (e: IOException) {
                error(Strings["не удалось запустить установщик: %s", e.message])
            }
        }


    }
}
