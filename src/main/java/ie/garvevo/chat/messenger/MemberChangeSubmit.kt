/*
 * Fetches the room, applies the member command, and reports the outcome in the activity's status
 * line.
 */
package ie.garvevo.chat.messenger

import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import org.matrix.rustcomponents.sdk.Client

suspend fun submitMemberChange(
    client: Client,
    roomId: String,
    activity: MessengerActivity,
    panel: LinearLayout,
    person: Participant,
    command: String
) {
    try {
        // A missing room throws here and lands in the generic failure branch.
        val room = client.getRoom(roomId) ?: error("Required value was null.")
        // use closes the room even when manageParticipant throws.
        room.use { it.manageParticipant(person.id, command) }
        // Only report back while the same member panel is still on screen
        if (activity.groupScreen === panel) activity.status.text = "Change submitted."
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing as a failure.
        throw error
    } catch (error: Exception) {
        // Failure text is also limited to the panel that started the change.
        if (activity.groupScreen === panel) {
            activity.status.text = "Could not update this member."
        }
    }
}
