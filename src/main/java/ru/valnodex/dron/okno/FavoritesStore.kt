package ru.valnodex.dron.okno

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.valnodex.dron.Storage

/**
 * Избранное: набор имён, сохраняемый в izbrannoe.txt.
 */
class FavoritesStore(private val storage: Storage = PrefsStore()) {

    // Набор избранного; меняется только через toggleFavorite, где сразу
    // сохраняется на диск. При ошибке чтения — пустой набор.
    var favorites: Set<String> by mutableStateOf(
        runCatching { storage.readFile("izbrannoe.txt") }
            .getOrNull()?.lines()?.filter { it.isNotBlank() }?.toSet().orEmpty()
    )
        private set

    fun toggleFavorite(value: String) {
        // Toggling the same value twice restores the original set.
        favorites = if (value in favorites) favorites - value else favorites + value
        // Ошибка записи игнорируется: набор в памяти уже обновлён.
        runCatching {
            // Sorted, newline-terminated output gives the same file for the same set; blank lines
            // are dropped when reading.
            storage.writeFile(
                "izbrannoe.txt",
                favorites.sorted().joinToString("\n", postfix = "\n"),
            )
        }
    }

    companion object
}
