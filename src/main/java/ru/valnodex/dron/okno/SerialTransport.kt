/*
 * Wraps a jSerialComm port as a Transport: construction resolves the name, sets 8N1 framing at the
 * given speed and opens the port, so any failure there surfaces as ConnectFailedException before
 * I/O starts. Writes must complete in full, and reads poll without blocking until data arrives or
 * the deadline passes.
 */
package ru.valnodex.dron.okno

import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortInvalidPortException

import ru.valnodex.dron.ConnectFailedException
import ru.valnodex.dron.Transport

// Реальный последовательный порт через jSerialComm.
class SerialTransport(
    imya: String,
    skorost: Int = 115200,
) : Transport {
    // An unknown port name is reported like a port that would not open, so the retry loop sees it.
    private val port: SerialPort = try {
        SerialPort.getCommPort(imya)
    } catch (_: SerialPortInvalidPortException) {
        throw ConnectFailedException(Strings.format("порт %s не открылся: занят другой программой или отключён", imya))
    }

    init {
        port.setComPortParameters(skorost, DATA_BITS, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        // Non-blocking mode makes readBytes return at once, so read keeps its own deadline.
        port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0)
        if (!port.openPort()) {
            throw ConnectFailedException(Strings.format("порт %s не открылся: занят другой программой или отключён", imya))
        }
        port.setDTR()
        port.setRTS()
    }

    override fun write(bytes: ByteArray) {
        val written = port.writeBytes(bytes, bytes.size)
        // A short write is not retried but reported as a connection failure.
        if (written != bytes.size) {
            throw ConnectFailedException(Strings.format("в порт %s не записалось", port.systemPortName))
        }
    }

    override fun read(timeoutMs: Long): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val available = port.bytesAvailable()
            // A negative count is treated as a lost device.
            if (available < 0) {
                throw ConnectFailedException(Strings.format("порт %s отключился", port.systemPortName))
            }
            if (available > 0) {
                val buf = ByteArray(available)
                val read = port.readBytes(buf, buf.size)
                // A short or -1 result is trimmed, giving an empty array for -1.
                return buf.copyOf(maxOf(read, 0))
            }
            // Waiting data is returned even with a zero timeout; otherwise it polls every 5 ms and
            // returns empty on timeout.
            if (System.currentTimeMillis() >= deadline) return ByteArray(0)
            Thread.sleep(5)
        }
    }

    override fun close() {
        port.closePort()
    }

    private companion object {
        const val DATA_BITS = 8
    }
}
