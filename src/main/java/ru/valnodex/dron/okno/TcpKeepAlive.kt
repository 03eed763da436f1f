package ru.valnodex.dron.okno

import ru.valnodex.dron.EasyLinkClient

/**
 * Repeatedly connects to [host]:[port] on a daemon thread, waiting [intervalMs]
 * between attempts, until [stop] is called.
 */
class TcpKeepAlive(
    private val host: String,
    private val port: Int = 40009,
    private val intervalMs: Long = 2000L
) {
    @Volatile
    private var running = false
    private var keepAliveThread: Thread? = null
    // Each start's number: a thread left from an earlier start ends when it sees a newer one.
    @Volatile
    private var generation = 0

    fun start() {
        // A second start while running keeps the existing thread.
        if (running) return
        running = true
        val mine = ++generation
        keepAliveThread = Thread {
            while (running && generation == mine) {
                try {
                    val transport = SocketTransport(host, port)
                    try {
                        EasyLinkClient.handshake(transport, Thread::sleep)
                    } finally {
                        transport.close()
                    }
                } catch (e: Throwable) {
                    // Failed attempts are ignored; the loop tries again
                }
                // Rechecked so a stop during a handshake skips the following sleep.
                if (!running || generation != mine) break
                // stop() interrupts this sleep; the exception is dropped and the loop condition
                // ends the thread.
                try { Thread.sleep(intervalMs) } catch (e: Throwable) { }
            }
        }.also {
            // A daemon thread never keeps the JVM alive.
            it.isDaemon = true
            it.name = "SkyTune-TCP-Keepalive"
            it.start()
        }
    }

    fun stop() {
        running = false
        keepAliveThread?.interrupt()
        keepAliveThread = null
    }
}
