/*
 * Lists serial ports, decides which devices auto-connect accepts, and opens a port with retries.
 * createPortSelector connects these to a Session. AutoConnector gets the port list and a guard,
 * and hands a chosen port to registerPort. registerPort passes Session.addPort a connect lambda,
 * which runs connectWithRetry inside the session's job.
 */
package ru.valnodex.dron.okno

import com.fazecast.jSerialComm.SerialPort
import ru.valnodex.dron.ConnectFailedException

// Производитель / модель (VID/PID) устройств, поддерживаемых поиском.
fun isSupportedDevice(vid: Int, pid: Int): Boolean = when {
    // Only these exact vendor and product pairs are accepted; every other combination returns
    // false.
    vid == 11427 && (pid == 30 || pid == 31) -> true
    vid == 65520 && pid == 8 -> true
    else -> false
}

// jSerialComm lists a port that is open in this program twice; each device is shown once.
fun spisokPortov(): List<PortInfo> =
    SerialPort.getCommPorts().distinctBy { it.systemPortPath }.map {
        // The name, description and USB identifiers are copied exactly as jSerialComm reports
        // them.
        PortInfo(it.systemPortName, it.portDescription, it.vendorID, it.productID)
    }

// Порт может открыться не с первого раза — повторяем подключение с паузой,
// последняя попытка пробрасывает ошибку наружу.
fun connectWithRetry(port: String, attempts: Int = 15, delayMs: Long = 200): SerialTransport {
    // With the default of 15, fourteen attempts swallow ConnectFailedException and sleep 200 ms
    // each; an attempts value of 1 or less skips the loop.
    repeat(attempts - 1) {
        try {
            return SerialTransport(port)
        } catch (_: ConnectFailedException) {
            // Only a connect failure is retried. Any other exception leaves the loop and the
            // function at once.
            Thread.sleep(delayMs)
        }
    }
    // This attempt is outside the try, so its ConnectFailedException reaches the caller.
    return SerialTransport(port)
}

// Регистрирует порт в сессии; подключение к нему — через connectWithRetry.
fun registerPort(s: Session, port: String) {
    // The lambda defers connectWithRetry until it is called, not at registration.
    s.addPort(port) { connectWithRetry(port) }
}

// Автоподключение срабатывает, только пока нет соединения и сессия не занята.
fun createPortSelector(
    s: Session,
    portsSupplier: () -> List<PortInfo> = ::spisokPortov,
) =
    AutoConnector(portsSupplier, { s.transport == null && !s.isBusy }) { registerPort(s, it) }
