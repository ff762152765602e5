/*
 * Forwards a peer-connection state change to the call, ignoring events from a stale generation or
 * a replaced link.
 */
package ie.garvevo.chat.messenger

import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection

fun changedIfSameLink(
    activeGeneration: Ref.IntRef,
    generation: Int,
    call: VoiceCalls.Call,
    link: Ref.ObjectRef<AudioLink?>,
    calls: VoiceCalls,
    state: PeerConnection.PeerConnectionState,
) {
    // Reference identity check; an unset link throws instead of matching.
    if (activeGeneration.element == generation && call.link === (link.element
            ?: throw UninitializedPropertyAccessException("lateinit property link has not been initialized"))
    ) {
        calls.changed(call, state)
    }
}
