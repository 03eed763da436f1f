/*
 * Test doubles that stand in for the disk and the serial link. MemoryStorage keeps files as
 * path-to-text entries, and it derives directories from the slashes in those paths.
 * AnsweringTransport parses each written frame and asks the answer function for a payload. It
 * turns that payload into a reply frame and queues the reply in chunks for later read calls. Its
 * counters are changed between calls: dropReplies, chunk and prefix shape what the next replies
 * look like.
 */
package ru.valnodex.dron

/** In-memory Storage for tests: path → text, names sorted like the disk store. */
class MemoryStorage : Storage {
    /**
     * Kept in key order, so both listings come out in string order of their names.
     */
    val files = sortedMapOf<String, String>()
    override fun readFile(path: String): String? = files[path]
    override fun writeFile(path: String, content: String) { files[path] = content }
    override fun listFiles(dir: String): List<String> =
        files.keys.filter { it.startsWith("$dir/") && '/' !in it.removePrefix("$dir/") }.map { it.removePrefix("$dir/") }
    /**
     * A directory exists only while some file lies under it. With "a/b/y" and "a/b/z",
     * listDirectories("a") gives ["b"] once, through distinct.
     */
    override fun listDirectories(dir: String): List<String> =
        files.keys.filter { it.startsWith("$dir/") }.map { it.removePrefix("$dir/") }
            .filter { '/' in it }.map { it.substringBefore('/') }.distinct()
    override fun deleteFile(path: String) { files.remove(path) }
}

/**
 * In-memory transport that answers each request frame with the frame [answer] builds
 * (null = no reply). Replies can be cut into [chunk]-byte reads, and the first [dropReplies]
 * replies are lost.
 */
class AnsweringTransport(
    private val answer: (Protocol.Frame) -> ByteArray?,
) : Transport {
    /**
     * Every written buffer, in order, including requests that got no reply or whose reply was
     * dropped.
     */
    val requests = mutableListOf<ByteArray>()
    /**
     * Chunks waiting to be read. Each read call hands out at most one of them.
     */
    private val pending = ArrayDeque<ByteArray>()
    var dropReplies = 0
    var chunk = Int.MAX_VALUE
    /** Bytes delivered before each reply (garbage, stale frames). */
    var prefix = ByteArray(0)

    override fun write(data: ByteArray) {
        requests += data
        val request = Protocol.parseFrame(data)
        // A null answer leaves the queue untouched and does not use up one of the dropReplies.
        val payload = answer(request) ?: return
        // Counts down only on requests that had a reply, so dropReplies = 2 loses the first two
        // answered requests.
        if (dropReplies > 0) { dropReplies--; return }
        // Sender and receiver are swapped, while cmdSet, cmdId and seq are copied, so the reader
        // can pair the reply with its request. The prefix is joined before chunking, so one chunk
        // may hold both garbage and reply bytes.
        val reply = Protocol.buildFrame(request.receiver, request.sender, request.cmdSet, request.cmdId, 0x80, payload, request.seq)
        (prefix + reply).asList().chunked(chunk).forEach { pending.addLast(it.toByteArray()) }
    }

    override fun read(timeoutMs: Long): ByteArray {
        // Queued data comes back at once. Otherwise the call sleeps for at most 5 ms, whatever the
        // timeout, and returns an empty array.
        pending.removeFirstOrNull()?.let { return it }
        Thread.sleep(minOf(timeoutMs, 5))
        return ByteArray(0)
    }

    override fun close() {}
}

fun u16(v: Int) = ByteUtils.toBytes16(v)
fun u32(v: Int) = ByteUtils.toBytes32(v)
