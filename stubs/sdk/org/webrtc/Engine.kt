/*
 * Stand-in for the WebRTC device engine: the part of libwebrtc that has no Java face. One signaling
 * thread for the whole JVM runs every peer connection's work and observer callbacks, and a registry
 * keyed by ICE ufrag lets a connection find the other connection whose description it holds.
 * Only that thread touches the registry.
 */
package org.webrtc

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

internal object Engine {
    private lateinit var thread: Thread
    private val executor = Executors.newSingleThreadExecutor { work ->
        Thread(work, "webrtc-signaling").apply { isDaemon = true; thread = this }
    }
    private val random = SecureRandom()
    private val ports = AtomicInteger(49_152)
    /** Connections by the ICE ufrag of their local descriptions. */
    val registry = HashMap<String, PeerConnection>()

    fun post(work: () -> Unit) = executor.execute(work)

    /** Runs work on the signaling thread and waits for it, as the blocking calls of the real API do. */
    fun <T> call(work: () -> T): T =
        if (::thread.isInitialized && Thread.currentThread() === thread) work() else executor.submit(work).get()

    fun token(length: Int): String {
        val letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(length) { letters[random.nextInt(letters.length)] })
    }

    /**
     * A sha-256 fingerprint as SDP writes it, standing for a connection's own DTLS certificate (no
     * DTLS runs here, so none is made).
     */
    fun fingerprint(): String = MessageDigest.getInstance("SHA-256")
        .digest(ByteArray(64).also(random::nextBytes)).joinToString(":") { "%02X".format(it) }

    /** The port a TURN server gives a new allocation. */
    fun relayPort(): Int = ports.getAndIncrement().let { if (it > 65_535) { ports.set(49_153); 49_152 } else it }

    fun sessionId(): Long = random.nextLong() ushr 1
}
