/*
 * Checks that a remote controller answers over a Transport. It sends one empty-payload frame in
 * command set 0, command 0, and accepts only a reply frame with the same set, command and sequence
 * number. Sequence numbers are shared by all calls and wrap at 16 bits. Incoming bytes go through
 * one FrameSplitter per handshake, so a reply cut across reads is still put back together.
 */
package ru.valnodex.dron

/**
 * Рукопожатие с пультом по TCP: кадр «ping» (набор 0, команда 0) от ПК к пульту
 * через общий слой кадров; ответ узнаётся по набору, команде и номеру кадра.
 */
object EasyLinkClient {
    private const val PC = 10
    private const val REMOTE = 6
    private const val ATTEMPTS = 3
    private const val WAIT_MS = 500L
    private const val PAUSE_MS = 200L

    @Volatile
    private var seq = 0

    /** true — пульт ответил; до [ATTEMPTS] попыток с паузой [sleep] между ними. */
    fun handshake(transport: Transport, sleep: (Long) -> Unit): Boolean {
        // Taking and advancing seq under the object lock gives concurrent handshakes distinct
        // numbers; after 0xFFFF it wraps to 0.
        val frameSeq = synchronized(this) { seq.also { seq = (seq + 1) and 0xFFFF } }
        val frame = Protocol.buildFrame(PC, REMOTE, 0, 0, 0x40, ByteArray(0), frameSeq)
        // One splitter serves all attempts, so bytes from a late reply to an earlier attempt can
        // still complete a frame.
        val splitter = FrameSplitter()
        repeat(ATTEMPTS) { attempt ->
            if (attempt > 0) sleep(PAUSE_MS)
            transport.write(frame)
            val data = transport.read(WAIT_MS)
            for (candidate in splitter.split(data)) {
                val reply = Protocol.parseFrame(candidate)
                // Every attempt resends the same frame with the same seq, so a reply to any
                // attempt matches.
                if (reply.isValid && reply.isReply && reply.cmdSet == 0 && reply.cmdId == 0 && reply.seq == frameSeq) {
                    return true
                }
            }
        }
        return false
    }
}
