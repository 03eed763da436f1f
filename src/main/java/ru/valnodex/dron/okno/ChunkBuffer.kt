package ru.valnodex.dron.okno

import ru.valnodex.dron.ChunkSink

// Складывает записанные фрагменты в память; чтение всегда возвращает пустой массив.
class ChunkBuffer : ChunkSink {
    private val chunks = mutableListOf<ByteArray>()
    fun write(bytes: ByteArray) {
        // Stores the caller's array itself, without copying.
        chunks.add(bytes)
    }

    /**
     * Offset is ignored.
     */
    fun readChunk(offset: Long): ByteArray = ByteArray(0)

    override fun close() {}
}
