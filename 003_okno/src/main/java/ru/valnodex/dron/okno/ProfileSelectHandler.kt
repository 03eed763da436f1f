package ru.valnodex.dron.okno

import ru.valnodex.dron.Profile

/** Обработчик выбора профиля. */
internal class ProfileSelectHandler(
    private val profile: Profile,
    private val selectedName: androidx.compose.runtime.MutableState<String>,
    private val importing: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Selecting a profile also clears the importing flag, so a pick always ends import mode.
     */
    override fun invoke() {
        selectedName.assignSelectedName(profile.name)
        importing.assignImporting(false)
    }
}
