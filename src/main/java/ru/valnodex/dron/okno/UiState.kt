package ru.valnodex.dron.okno

import ru.valnodex.dron.Release

// Состояние проверки обновлений приложения.
sealed interface UiState {
    // Есть обновление.
    data class UpdateAvailable(val update: Release) : UiState
    data object NotConfigured : UiState        // проверка обновлений не настроена
    data class ErrorState(val text: String) : UiState  // ошибка с текстом причины
    /**
     * The set of states is closed, so a when over UiState needs no else.
     */
    data object Fresh : UiState
}
