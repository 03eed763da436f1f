package ru.valnodex.dron.okno

import kotlin.concurrent.thread

class AutoConnector(
    private val porty: () -> List<PortInfo>,
    private val mozhno: () -> Boolean,
    private val podklyuchit: (String) -> Unit,
) {
    // Ports already connected once; each is connected only once while it stays listed.
    private var connectedPorts: Set<String> = emptySet()

    /**
     * Returns the port it connected, or null when no listed port is free or mozhno refuses.
     */
    fun connectNext(): String? {
        // A failing port listing counts as an empty one.
        val supported = runCatching { porty() }.getOrDefault(emptyList())
            .filter { p -> isSupportedDevice(p.vendorId, p.productId) }.map { it.name }

        // Forget ports that are no longer listed.
        connectedPorts = connectedPorts.intersect(supported.toSet())

        val free = supported.firstOrNull { it !in connectedPorts } ?: return null
        // Checked before marking, so a refused port is retried on the next poll.
        if (!mozhno()) return null

        // Marked before connecting, so if podklyuchit throws, the port is not retried until it
        // drops out of the listing.
        connectedPorts = connectedPorts + free
        podklyuchit(free)
        return free
    }

    // Calls connectNext on a daemon thread every intervalMs, ignoring its errors.
    fun startAutoConnect(intervalMs: Long = 300): Thread {
        // The loop never ends. As a daemon thread, it doesn't keep the JVM alive.
        return thread(name = "avtopodklyuchenie", isDaemon = true) {
            while (true) {
                runCatching { connectNext() }
                Thread.sleep(intervalMs)
            }
        }
    }
}
