/*
 * Wraps a WebRTC peer connection that carries a single microphone track and is limited to TURN
 * relay candidates. Construction reads an ICE config JSON, builds a factory and a peer connection,
 * and attaches the muted track. Callers then exchange SDP through local, which creates, applies
 * and waits for candidates, and remote, which applies the peer's description. Both check the SDP
 * with validSdp. The gathering callback completes a shared deferred that local waits on,
 * connection states go to the state callback, verifyAudio samples stats, and close releases
 * everything.
 */
package ie.garvevo.chat.messenger

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AudioLink(
    context: Context,
    config: JSONObject,
    tcpOnly: Boolean = false,
    private val state: (PeerConnection.PeerConnectionState) -> Unit,
) : PeerConnection.Observer, AutoCloseable {
    /**
     * Assigned once in the first init block; pc is built from this list, so it must be filled
     * before the property initializers below run.
     */
    private val servers: List<PeerConnection.IceServer>

    init {
        val values = config.getJSONArray("iceServers")
        // The config must ask for relay-only transport and list one to three servers; otherwise
        // check throws IllegalStateException.
        check(config.getString("iceTransportPolicy") == "relay")
        check(values.length() in 1..3)
        servers = (0 until values.length()).map {
            val value = values.getJSONObject(it)
            // Keeps only turn: URLs, and with tcpOnly only those ending in ?transport=tcp; given
            // turn:a?transport=udp and turn:a?transport=tcp with tcpOnly, only the second
            // survives, and a server left with none fails the check.
            val urls = value.getJSONArray("urls").let { list -> List(list.length()) { n -> list.getString(n) } }
                .filter { url -> url.startsWith("turn:") && (!tcpOnly || url.endsWith("?transport=tcp")) }
            check(urls.isNotEmpty())
            PeerConnection.IceServer
                .builder(urls)
                .setUsername(value.getString("username"))
                .setPassword(value.getString("credential"))
                .createIceServer()
        }
    }

    /**
     * Kotlin runs initializers and init blocks in textual order, so everything from here on sees
     * servers already set.
     */
    private val engine = factory(context)
    /**
     * Completed by onIceGatheringChange, awaited by local and cancelled by close.
     */
    private val gathered = CompletableDeferred<Unit>()
    private val pc = engine.createPeerConnection(
        PeerConnection.RTCConfiguration(servers).apply {
            // Relay-only gathering matches validSdp, which rejects any candidate that is not typ
            // relay.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // GATHER_ONCE lets gathering reach COMPLETE, which is the signal local waits for.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        },
        this,
    ) ?: error("Required value was null.")
    private val source = engine.createAudioSource(MediaConstraints())
    /**
     * Starts disabled, so no audio is sent until transmit(true).
     */
    private val microphone = engine.createAudioTrack("safechat-audio", source).apply { setEnabled(false) }

    init {
        pc.addTrack(microphone, listOf("voice"))
    }

    fun transmit(enabled: Boolean) {
        microphone.setEnabled(enabled)
    }

    /**
     * Invalid SDP is refused with IllegalArgumentException before it reaches WebRTC; unlike local
     * there is no timeout, so this suspends until a success or failure callback arrives.
     */
    suspend fun remote(value: String, offer: Boolean) {
        require(validSdp(value))
        val done = Result()
        pc.setRemoteDescription(
            done,
            SessionDescription(if (offer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, value),
        )
        done.done.await()
    }

    /**
     * The 16 s timeout covers creation, applying and the candidate wait together.
     */
    suspend fun local(offer: Boolean): String = withTimeout(16_000) {
        val created = Result()
        if (offer) pc.createOffer(created, MediaConstraints()) else pc.createAnswer(created, MediaConstraints())
        val description = checkNotNull(created.done.await())
        val applied = Result()
        pc.setLocalDescription(applied, description)
        applied.done.await()

        // At most 40 rounds of 200 ms, about 8 s, checking whether the applied description already
        // carries valid relay candidates.
        for (n in 0 until 40) {
            if (gathered.isCompleted) break
            val value = pc.localDescription?.description
            if (value != null && validSdp(value)) {
                // A usable description exists; give gathering a short chance to finish.
                withTimeoutOrNull(600) { gathered.await() }
                break
            }
            delay(200)
        }

        // NoRelay is thrown when no description exists or it has no candidate lines.
        val value = pc.localDescription?.description ?: throw NoRelay()
        if (!value.contains("a=candidate:")) throw NoRelay()
        check(validSdp(value))
        value
    }

    /**
     * Asynchronous: sample is called from the stats callback, not before return. It receives the
     * sum of packetsReceived over all inbound-rtp entries plus responsesReceived of the first
     * nominated pair, for example 120 + 5 = 125; missing or non-numeric members count as 0.
     */
    fun verifyAudio(sample: (Long) -> Unit) {
        pc.getStats {
            val values = it.statsMap.values
            var received = 0L
            values.filter { stat -> stat.type == "inbound-rtp" }.forEach { stat ->
                received += (stat.members["packetsReceived"] as? Number)?.toLong() ?: 0L
            }

            var sent = 0L
            values.filter { stat -> stat.type == "outbound-rtp" }.forEach { stat ->
                sent += (stat.members["packetsSent"] as? Number)?.toLong() ?: 0L
            }

            val secured = values.any { stat ->
                stat.type == "transport" && stat.members["dtlsState"] == "connected"
            }

            // Inbound packets plus connectivity-check responses on the nominated pair.
            val pair = values.firstOrNull { stat ->
                stat.type == "candidate-pair" && stat.members["nominated"] == true
            }
            val responses = (pair?.members?.get("responsesReceived") as? Number)?.toLong() ?: 0L
            sample(received + responses)
        }
    }

    override fun close() {
        // Cancelling makes a local call still awaiting gathering fail with CancellationException
        // instead of hanging.
        gathered.cancel()
        microphone.setEnabled(false)
        // The connection is disposed before the track and source it uses, and the factory that
        // created them goes last.
        pc.dispose()
        microphone.dispose()
        source.dispose()
        engine.dispose()
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = state(newState)
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        // Other gathering states are ignored, and a repeated COMPLETE has no effect on an already
        // completed deferred.
        if (newState == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
    }

    override fun onAddStream(stream: MediaStream) = Unit
    override fun onDataChannel(channel: DataChannel) = Unit
    override fun onIceCandidate(candidate: IceCandidate) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onRenegotiationNeeded() = Unit
    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit

    /**
     * Turns SdpObserver callbacks into a deferred: a create success yields the description, a set
     * success yields null, and failures complete exceptionally with a fixed message, dropping the
     * error text.
     */
    private class Result : SdpObserver {
        val done = CompletableDeferred<SessionDescription?>()
        override fun onCreateSuccess(sdp: SessionDescription) { done.complete(sdp) }
        override fun onSetSuccess() { done.complete(null) }
        override fun onCreateFailure(error: String) { done.completeExceptionally(IllegalStateException("SDP create")) }
        override fun onSetFailure(error: String) { done.completeExceptionally(IllegalStateException("SDP set")) }
    }

    companion object {
        /**
         * Process-wide initialize runs once, but every AudioLink still gets its own factory, which
         * its close disposes.
         */
        private var initialized = false
        private fun factory(context: Context): PeerConnectionFactory {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions(),
                )
                initialized = true
            }
            return PeerConnectionFactory.builder().createPeerConnectionFactory()
        }

        /**
         * Requires 50 to 32,000 characters, a v=0 start, exactly one m= line that is audio over
         * UDP/TLS/RTP/SAVPF, a sha-256 fingerprint and at least one candidate, all of them relay;
         * an SDP with a second m= line fails because singleOrNull returns null.
         */
        fun validSdp(value: String): Boolean {
            if (value.length !in 50..32_000 || !value.startsWith("v=0")) return false
            val lines = value.lineSequence().toList()
            val audio = lines.singleOrNull { it.startsWith("m=") } ?: return false
            val candidates = lines.filter { it.startsWith("a=candidate:") }
            return audio.startsWith("m=audio ") &&
                "UDP/TLS/RTP/SAVPF" in audio &&
                lines.any { it.startsWith("a=fingerprint:sha-256 ") } &&
                candidates.isNotEmpty() &&
                candidates.all { " typ relay " in it || it.endsWith(" typ relay") }
        }
    }
}
