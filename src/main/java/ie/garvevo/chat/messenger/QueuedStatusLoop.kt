/*
 * Polls an open conversation once a second, showing why outgoing messages are held back and
 * leaving a group the user no longer belongs to.
 */
package ie.garvevo.chat.messenger

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.delay
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room

internal class QueuedStatusLoop(
    private val activity: MessengerActivity,
    private val opened: PrivateRoom,
    private val group: Boolean,
    private val room: Room,
    private val connected: Client,
    private val queued: TextView,
    private val roomId: String
) {
    // Refreshes the queued-status line once a second while this conversation stays open.
    suspend fun run() {
        // The identity comparison ends the loop as soon as another conversation, or none, becomes
        // current.
        while (activity.conversation === opened) {
            // Leaving stops media, clears the current conversation, closes the room and returns to
            // the inbox before the loop exits.
            if (group && room.membership() != Membership.JOINED) {
                activity.media.stop()
                activity.conversation = null
                opened.close()
                activity.inbox(connected)
                activity.status.text = "You are no longer in this group."
                return
            }
            queued.text = when {
                group && !opened.hasRecipient() -> "Waiting for members to join."
                !group && activity.vault.pendingMessages(roomId).isNotEmpty() -> {
                    "Waiting for this contact to connect"
                }
                else -> ""
            }
            // An empty text, as in the else branch, hides the line so it takes no space.
            queued.visibility = if (queued.text.isEmpty()) View.GONE else View.VISIBLE
            delay(1_000)
        }
    }
}
