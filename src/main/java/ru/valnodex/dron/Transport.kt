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

/** Прежнее имя канала в ядре: [DroneClient] и [readSnapshot] берут его как `Device`. */
typealias Device = Transport

/** Отправляет байты (= [Transport.write]). */
fun Transport.send(data: ByteArray) = write(data)

/** Ждёт данные до [timeoutMs] (= [Transport.read]); пустой массив — ничего не пришло. */
fun Transport.receive(timeoutMs: Long): ByteArray = read(timeoutMs)
