package ru.valnodex.dron

/**
 * Шаг плана прошивки: параметр, значение до (null — неизвестно) и после.
 * [skipReason] — почему шаг не пишется (например, «уже выше, не трогаю»).
 */
data class Step(val param: ParamInfo, val before: Double?, val after: Double, val skipReason: String?) {
    /** Шаг меняет значение: не пропущен и новое значение отличается от текущего. */
    val changed: Boolean
        get() = skipReason == null && (before == null || !isClose(after, before))
}
