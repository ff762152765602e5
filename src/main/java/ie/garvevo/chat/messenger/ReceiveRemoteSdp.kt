/*
 * Applies remote SDP to the call's link; any failure, including a null sdp or link, finishes the
 * call.
 */
package ie.garvevo.chat.messenger

import java.util.concurrent.CancellationException

suspend fun receiveRemoteSdp(calls: VoiceCalls, active: VoiceCalls.Call, sdp: String?) {
    try {
        checkNotNull(active.link).remote(sdp!!, false)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        calls.finish(active, "Connection failed")
    }
}
