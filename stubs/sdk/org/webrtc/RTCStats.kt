/*
 * Stand-in for the WebRTC device engine: the stats report of org.webrtc that
 * PeerConnection.getStats delivers to its callback.
 */
package org.webrtc

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val type: String, val id: String, val members: Map<String, Any>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
