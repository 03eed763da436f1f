/*
 * Implements Transport over a TCP socket connected at construction; read returns one chunk or
 * empty bytes.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.Transport
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

// `Transport` поверх TCP-сокета.
class SocketTransport private constructor(
    private val host: String,
    private val port: Int,
    private val socket: Socket,
) : Transport {
    /**
     * Connects before the instance exists, so a refused or timed-out connect throws IOException
     * and nothing is built.
     */
    @Throws(IOException::class)
    constructor(
        host: String = "192.168.42.2",
        port: Int = 40009,
        timeoutMs: Int = 3000,
    ) : this(host, port, Socket().apply {
        connect(InetSocketAddress(host.trim(), port), timeoutMs)
    })

    override fun write(bytes: ByteArray) {
        socket.getOutputStream().apply { write(bytes); flush() }
    }

    override fun read(timeoutMs: Long): ByteArray {
        // Coercing to at least 1 ms avoids 0, which sockets treat as wait forever.
        socket.soTimeout = timeoutMs.toInt().coerceAtLeast(1)
        val buf = ByteArray(4096)
        return try {
            val n = socket.getInputStream().read(buf)
            // End of stream gives an empty array, same as a timeout.
            if (n <= 0) ByteArray(0) else buf.copyOf(n)
        } catch (_: SocketTimeoutException) {
            ByteArray(0)
        }
    }

    override fun close() {
        runCatching {
            socket.close()
        }
    }
}
