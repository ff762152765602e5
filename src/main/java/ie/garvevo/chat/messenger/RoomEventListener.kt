/*
 * Passes each message-like event from a Matrix SDK room to VoiceCalls.receive, tagged with this
 * listener's id.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.RoomMessageLikeEvent
import org.matrix.rustcomponents.sdk.RoomMessageLikeEventsListener

class RoomEventListener(
    private val calls: VoiceCalls,
    private val id: String,
) : RoomMessageLikeEventsListener {
    override fun call(event: RoomMessageLikeEvent) {
        // call cannot suspend, so the suspending receive runs in a coroutine on the calls
        // scope.
        calls.scope.launch {
            calls.receive(id, event)
        }
    }
}
