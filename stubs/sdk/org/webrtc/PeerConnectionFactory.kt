/*
 * Stand-in for the WebRTC device engine: org.webrtc.PeerConnectionFactory, which makes the peer
 * connections, audio sources and tracks of this JVM's engine (see PeerConnection and Engine).
 */
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            /** This engine has no internal tracer to turn on. */
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    /** Null when the configuration is invalid, as the real factory answers. */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        val relays = PeerConnection.relays(config.iceServers) ?: return null
        return Engine.call { PeerConnection(relays, observer) }
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic fun builder() = Builder()
    }
}
