/*
 * A chunk receiver that is also AutoCloseable, so callers can release it with use {}.
 */
package ru.valnodex.dron

/**
 * Приёмник кусков данных, который закрывают по окончании работы.
 */
interface ChunkSink : AutoCloseable {
    override fun close()
}
