package ru.valnodex.dron.okno

import ru.valnodex.dron.Profile

/** Обработчик выбора профиля. */
internal class ProfileSelectHandler(
    private val profile: Profile,
    private val selectedKey: androidx.compose.runtime.MutableState<String>,
    private val importing: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Selecting a profile also clears the importing flag, so a pick always ends import mode.
     * The selection holds the profile's key (its file name), the key the list compares by.
     */
    override fun invoke() {
        selectedKey.value = profile.key
        importing.assignImporting(false)
    }
}

private fun androidx.compose.runtime.MutableState<Boolean>.assignImporting(importing: Boolean) {
    value = importing
}
