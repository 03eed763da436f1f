package ru.valnodex.dron.okno

/**
 * Функция, которая просто возвращает null.
 */
object NullResultFunction {
    
    /**
     * Функция, которая просто возвращает null.
     * @param ignored Игнорируемый параметр.
     * @return Всегда null.
     */
    fun returnNull(@Suppress("UNUSED_PARAMETER") ignored: Any?): Nothing? {
        // The Nothing? return type lets this fit any nullable-result callback.
        return null
    }
}
