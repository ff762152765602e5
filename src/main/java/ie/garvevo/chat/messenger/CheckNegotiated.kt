/*
 * Routes a state change: events for the call's current link go to VoiceCalls.changed; otherwise
 * CONNECTED or FAILED settles the pending ready result.
 */
package ie.garvevo.chat.messenger

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.PeerConnection

fun checkNegotiated(
    call: VoiceCalls.Call,
    next: Ref.ObjectRef<AudioLink?>,
    calls: VoiceCalls,
    state: PeerConnection.PeerConnectionState,
    ready: CompletableDeferred<Boolean>,
) {
    when {
        call.link === (next.element
            ?: throw UninitializedPropertyAccessException("lateinit property next has not been initialized")) ->
            calls.changed(call, state)
        // A deferred completes only once, so later CONNECTED or FAILED states are ignored.
        state == PeerConnection.PeerConnectionState.CONNECTED -> ready.complete(true)
        state == PeerConnection.PeerConnectionState.FAILED -> ready.complete(false)
    }
}
