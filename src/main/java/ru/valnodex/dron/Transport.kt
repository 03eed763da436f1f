package ru.valnodex.dron

/**
 * Канал до дрона или пульта (USB-serial, TCP, демо): байты туда и обратно.
 */
interface Transport {
    /** Отправляет байты целиком. */
    fun write(data: ByteArray)

    /** Ждёт данные до [timeoutMs]; пустой массив — ничего не пришло. */
    fun read(timeoutMs: Long): ByteArray

    /** Закрывает канал. */
    fun close()
}
