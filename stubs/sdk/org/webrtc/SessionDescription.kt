/*
 * Stand-in for the WebRTC device engine: org.webrtc.SessionDescription and the SdpObserver that
 * receives the results of creating and applying descriptions.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}
