/*
 * Forwards messages to one chosen destination room, sending attachments through the activity's
 * media handler and text through the room, then posts a count note. Any failure stops the loop and
 * reports a partial count.
 */
package ie.garvevo.chat.messenger

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun forwardMessages(
    valid: () -> Boolean,
    destinations: List<Pair<String, suspend () -> PrivateRoom>>,
    index: Int,
    activity: MessengerActivity,
    items: List<Message>,
) {
    var forwarded = 0
    try {
        check(valid())
        val room = destinations[index].second()
        // The open conversation is reused and stays open, while any other room is closed in the
        // finally block.
        val isConversation = room === activity.conversation
        try {
            for (message in items) {
                check(message.sender !in activity.blocked)
                val attachment = message.media
                if (attachment != null) {
                    activity.media.forwardTo(attachment, room)
                } else {
                    // Stops if the open conversation changed mid-forward.
                    check(!isConversation || room === activity.conversation)
                    // The open conversation without a recipient yet keeps the text as a pending message.
                    if (isConversation && !room.hasRecipient()) {
                        val roomId = room.roomId()
                        activity.delivery.pendingSends.withLock {
                            // The read and the save share one lock so concurrent appends are not
                            // lost.
                            activity.vault.savePendingMessages(roomId, activity.vault.pendingMessages(roomId) + message.text)
                        }
                    } else {
                        room.send(message.text)
                    }
                }
                forwarded += 1
            }
        } finally {
            if (!isConversation) room.close()
        }
        activity.forwardMessagesNote("Forwarded $forwarded")
    } catch (failure: CancellationException) {
        // Cancellation is rethrown rather than reported as a partial forward.
        throw failure
    } catch (failure: Exception) {
        // A failure on the third of five messages reports "Forwarded 2 of 5".
        activity.forwardMessagesNote("Forwarded $forwarded of ${items.size}. Check that the recipient has joined.")
    }
}
