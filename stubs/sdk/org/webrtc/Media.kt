/*
 * Stand-in for the WebRTC device engine: the media and ICE value types of org.webrtc that the call
 * code names. The engine captures no sound: a source and a track are handles, and a connection
 * with a track sends audio packets to its peer whether the track is enabled or not (a disabled
 * track sends silence, as the real one does).
 */
package org.webrtc

/** Audio processing constraints; this engine applies none. */
class MediaConstraints

class AudioSource internal constructor() {
    fun dispose() = Unit
}

class AudioTrack internal constructor(internal val id: String) {
    /** A disabled track still sends packets, of silence. */
    fun setEnabled(enable: Boolean) = true

    fun dispose() = Unit
}

/** Plan B streams; a unified-plan connection announces none. */
class MediaStream private constructor()

/** Data channels; the calls open none. */
class DataChannel private constructor()

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
