/*
 * Possible results of the application's update check; the data classes carry the found release or
 * an error text, and the objects stand for states without data.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.Release

// Состояние проверки обновлений приложения.
sealed interface UpdateCheckResult {
    // Есть обновление.
    data class UpdateAvailable(val update: Release) : UpdateCheckResult
    /**
     * A single instance each, so equality checks and when branches match by identity.
     */
    data object NotConfigured : UpdateCheckResult        // проверка обновлений не настроена
    data class ErrorState(val text: String) : UpdateCheckResult  // ошибка с текстом причины
    /**
     * The set of states is closed, so a when over UpdateCheckResult needs no else.
     */
    data object Fresh : UpdateCheckResult
}
