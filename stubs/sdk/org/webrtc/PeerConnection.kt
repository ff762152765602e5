/*
 * Stand-in for the WebRTC device engine: org.webrtc.PeerConnection with the members the calls use.
 * No audio or network runs. Descriptions are SDP text built from the connection's own ICE
 * credentials, one audio m-line, a sha-256 fingerprint and, once gathering runs, one relay
 * candidate per TURN URL of the configuration (no TURN URL, no candidate). Two connections of this
 * JVM connect once each holds the other's description (found by ufrag through Engine's registry and
 * checked by fingerprint, as DTLS would) and report their states through the Observer on the
 * signaling thread. Stats count audio packets by the device clock while connected; dispose closes
 * this side and leaves the other side disconnected.
 */
package org.webrtc

import android.os.SystemClock
import java.math.BigInteger

class PeerConnection internal constructor(private val relays: List<Relay>, private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    /** This engine has no local interfaces of its own, so it gathers relay candidates only. */
    enum class IceTransportsType { RELAY, ALL }
    enum class SdpSemantics { UNIFIED_PLAN }
    /** Gathering once, it reaches COMPLETE after the relay candidates. */
    enum class ContinualGatheringPolicy { GATHER_ONCE }

    class IceServer private constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    /** A TURN server address from one URL; the relayed address is taken to be on that host. */
    internal class Relay(val host: String, val transport: String, val preference: Int)

    /** What this side needs of the other side's description. */
    private class Remote(val ufrag: String, val fingerprint: String, val candidates: Int)

    private val ufrag = generateSequence { Engine.token(4) }.first { it !in Engine.registry }
    private val pwd = Engine.token(24)
    private val fingerprint = Engine.fingerprint()
    private val session = Engine.sessionId()
    private var version = 1
    private var signaling = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private var connection = PeerConnectionState.NEW
    private var gathering = IceGatheringState.NEW
    private var localType: SessionDescription.Type? = null
    private var remote: Remote? = null
    private val candidates = mutableListOf<String>()
    private var track: AudioTrack? = null
    private var streams = listOf<String>()
    /** The connection this one reached, and the device-clock span (ms) of the link. */
    private var peer: PeerConnection? = null
    private var since = 0L
    private var until = -1L
    @Volatile private var local: SessionDescription? = null

    init {
        Engine.registry[ufrag] = this
    }

    /** The applied local description with the candidates gathered so far. */
    val localDescription: SessionDescription? get() = local

    fun addTrack(track: AudioTrack, streamIds: List<String>) = Engine.call {
        this.track = track
        streams = streamIds
        Engine.post { if (signaling != SignalingState.CLOSED) observer.onRenegotiationNeeded() }
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = Engine.post {
        when (signaling) {
            SignalingState.STABLE, SignalingState.HAVE_LOCAL_OFFER ->
                observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, render(SessionDescription.Type.OFFER, ++version)))
            else -> observer.onCreateFailure("CreateOffer called in wrong state: $signaling")
        }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = Engine.post {
        if (signaling == SignalingState.HAVE_REMOTE_OFFER) {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, render(SessionDescription.Type.ANSWER, ++version)))
        } else {
            observer.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.")
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = Engine.post {
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_REMOTE_OFFER }
        }
        val error = when {
            next == null -> "Called in wrong state: $signaling"
            parse(sdp.description)?.ufrag != ufrag -> "Description was not created by this connection."
            else -> null
        }
        if (error != null) return@post observer.onSetFailure("Failed to set local ${sdp.type.name.lowercase()} sdp: $error")
        localType = sdp.type
        signal(next!!)
        publish()
        observer.onSetSuccess()
        if (gathering == IceGatheringState.NEW) gather()
        attempt()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = Engine.post {
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_LOCAL_OFFER }
        }
        val parsed = parse(sdp.description)
        val error = when {
            next == null -> "Called in wrong state: $signaling"
            parsed == null -> "Session description has no audio m-line, ICE credentials or sha-256 fingerprint."
            else -> null
        }
        if (error != null) return@post observer.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: $error")
        remote = parsed
        signal(next!!)
        observer.onSetSuccess()
        attempt()
    }

    fun getStats(callback: RTCStatsCollectorCallback) = Engine.post {
        val now = SystemClock.elapsedRealtime()
        val dtls = when (connection) {
            PeerConnectionState.CONNECTED -> "connected"
            PeerConnectionState.DISCONNECTED, PeerConnectionState.CLOSED -> "closed"
            PeerConnectionState.FAILED -> "failed"
            else -> "new"
        }
        val stats = mutableListOf(RTCStats("transport", "T01", mapOf("dtlsState" to dtls)))
        peer?.let { other ->
            // Opus sends a packet every 20 ms, silence included, and ICE checks the pair every 2.5 s.
            val span = ((if (until >= 0) until else now) - since).coerceAtLeast(0)
            stats += RTCStats("candidate-pair", "CP01", mapOf("nominated" to true, "responsesReceived" to BigInteger.valueOf(1 + span / 2500)))
            if (other.track != null) stats += RTCStats("inbound-rtp", "IT01", mapOf("packetsReceived" to span / 20))
            if (track != null) stats += RTCStats("outbound-rtp", "OT01", mapOf("packetsSent" to span / 20))
        }
        callback.onStatsDelivered(RTCStatsReport(stats.associateBy { it.id }))
    }

    /** Closes this side: its own observer sees CLOSED, a connected peer sees DISCONNECTED. */
    fun dispose() = Engine.call {
        if (signaling == SignalingState.CLOSED) return@call
        val now = SystemClock.elapsedRealtime()
        peer?.takeIf { it.connection == PeerConnectionState.CONNECTED }?.let {
            it.until = now
            it.ice(IceConnectionState.DISCONNECTED)
            it.observer.onIceConnectionReceivingChange(false)
            it.connect(PeerConnectionState.DISCONNECTED)
        }
        if (connection == PeerConnectionState.CONNECTED) until = now
        Engine.registry.remove(ufrag)
        signal(SignalingState.CLOSED)
        ice(IceConnectionState.CLOSED)
        connect(PeerConnectionState.CLOSED)
    }

    private fun signal(state: SignalingState) {
        if (signaling != state) { signaling = state; observer.onSignalingChange(state) }
    }

    private fun ice(state: IceConnectionState) {
        if (ice != state) { ice = state; observer.onIceConnectionChange(state) }
    }

    private fun connect(state: PeerConnectionState) {
        if (connection != state) { connection = state; observer.onConnectionChange(state) }
    }

    /** Allocates one relay per TURN URL, announcing each candidate, then completes. */
    private fun gather() {
        gathering = IceGatheringState.GATHERING
        observer.onIceGatheringChange(gathering)
        relays.forEachIndexed { n, relay ->
            val priority = (relay.preference shl 24) or ((65_535 - n) shl 8) or 255
            val foundation = (relay.host + relay.transport).hashCode().toUInt()
            val line = "candidate:$foundation 1 udp $priority ${relay.host} ${Engine.relayPort()} typ relay"
            candidates += line
            publish()
            observer.onIceCandidate(IceCandidate("0", 0, line))
        }
        gathering = IceGatheringState.COMPLETE
        publish()
        observer.onIceGatheringChange(gathering)
    }

    private fun publish() {
        local = localType?.let { SessionDescription(it, render(it, version)) }
    }

    private fun render(type: SessionDescription.Type, version: Int) = buildString {
        fun line(text: String) = append(text).append("\r\n")
        line("v=0")
        line("o=- $session $version IN IP4 0.0.0.0")
        line("s=-")
        line("t=0 0")
        line("a=group:BUNDLE 0")
        line("m=audio 9 UDP/TLS/RTP/SAVPF 111")
        line("c=IN IP4 0.0.0.0")
        line("a=ice-ufrag:$ufrag")
        line("a=ice-pwd:$pwd")
        line("a=fingerprint:sha-256 $fingerprint")
        line("a=setup:" + if (type == SessionDescription.Type.OFFER) "actpass" else "active")
        line("a=mid:0")
        line(if (track != null) "a=sendrecv" else "a=recvonly")
        track?.let { audio -> streams.forEach { line("a=msid:$it ${audio.id}") } }
        line("a=rtcp-mux")
        line("a=rtpmap:111 opus/48000/2")
        candidates.forEach { line("a=$it") }
        if (gathering == IceGatheringState.COMPLETE) line("a=end-of-candidates")
    }

    private fun parse(sdp: String): Remote? {
        val lines = sdp.lines()
        fun value(prefix: String) = lines.firstOrNull { it.startsWith(prefix) }?.substring(prefix.length)?.trim()
        if (lines.none { it.startsWith("m=audio ") }) return null
        return Remote(value("a=ice-ufrag:") ?: return null, value("a=fingerprint:sha-256 ") ?: return null, lines.count { it.startsWith("a=candidate:") })
    }

    /**
     * Once both descriptions are in place and both sides have candidates, ICE starts checking; it
     * succeeds when the connection named by the remote ufrag holds this side's description too, and
     * DTLS then needs each side's fingerprint to match the other's.
     */
    private fun attempt() {
        val theirs = remote ?: return
        if (signaling != SignalingState.STABLE || localType == null || peer != null || candidates.isEmpty() || theirs.candidates == 0) return
        ice(IceConnectionState.CHECKING)
        connect(PeerConnectionState.CONNECTING)
        val other = Engine.registry[theirs.ufrag] ?: return
        val ours = other.remote ?: return
        if (other.signaling != SignalingState.STABLE || other.localType == null || other.peer != null ||
            other.candidates.isEmpty() || ours.ufrag != ufrag
        ) return
        if (theirs.fingerprint != other.fingerprint || ours.fingerprint != fingerprint) {
            listOf(this, other).forEach { it.ice(IceConnectionState.FAILED); it.connect(PeerConnectionState.FAILED) }
            return
        }
        val now = SystemClock.elapsedRealtime()
        listOf(this to other, other to this).forEach { (side, to) ->
            side.peer = to
            side.since = now
            side.ice(IceConnectionState.CONNECTED)
            side.observer.onIceConnectionReceivingChange(true)
            side.connect(PeerConnectionState.CONNECTED)
        }
    }

    internal companion object {
        /**
         * The relays a configuration asks for, or null when it is invalid as the real engine finds
         * it: a URL it cannot parse, or a TURN server without username or password.
         */
        fun relays(servers: List<IceServer>): List<Relay>? = servers.flatMap { server ->
            server.urls.map { url ->
                val match = Regex("""(stun|turns?):(\[[^\]]+]|[^:?\[]+)(?::(\d+))?(?:\?transport=(udp|tcp))?""").matchEntire(url)
                    ?: return null
                val scheme = match.groupValues[1]
                if (scheme == "stun") return@map null
                if (server.username.isEmpty() || server.password.isEmpty()) return null
                val transport = match.groupValues[4].ifEmpty { if (scheme == "turns") "tcp" else "udp" }
                Relay(match.groupValues[2].trim('[', ']'), transport, if (scheme == "turns") 0 else if (transport == "tcp") 1 else 2)
            }.filterNotNull()
        }
    }
}
