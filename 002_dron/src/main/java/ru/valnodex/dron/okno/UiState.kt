package ru.valnodex.dron.okno

import ru.valnodex.dron.Release

// Состояние проверки обновлений приложения.
sealed interface UiState {
    // Есть обновление.
    data class Est(val obnovlenie: Release) : UiState
    data object NeNastroeno : UiState        // проверка обновлений не настроена
    data class Oshibka(val tekst: String) : UiState  // ошибка с текстом причины
    /**
     * The set of states is closed, so a when over UiState needs no else.
     */
    data object Svezhaya : UiState
}
