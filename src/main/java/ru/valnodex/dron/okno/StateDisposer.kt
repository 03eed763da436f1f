package ru.valnodex.dron.okno

/** Останавливает объект из состояния при освобождении эффекта. */
class StateDisposer(private val state: androidx.compose.runtime.MutableState<TcpKeepAlive?>) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * If the state holds nothing, nothing is stopped.
     */
    override fun dispose() { state.value?.stop() }
}
