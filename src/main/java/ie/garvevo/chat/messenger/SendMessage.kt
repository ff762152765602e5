/*
 * Sends the composer's trimmed text or appends it to the room's pending queue in the vault. This
 * runs under the delivery lock, so sends and queue updates happen one at a time. The composer is
 * cleared afterwards on the main thread.
 */
package ie.garvevo.chat.messenger

import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room

internal suspend fun sendMessage(composer: EditText, activity: MessengerActivity, peer: String?, opened: PrivateRoom, group: Boolean, room: Room, roomId: String) {
    val typed = composer.text.toString().trim()
    if (typed.isEmpty()) return
    // The length is checked after trimming, so 4,000 characters pass and 4,001 throw.
    if (typed.length > 4_000) throw IdentityFailure("Messages can contain up to 4,000 characters.")
    activity.delivery.pendingSends.withLock {
        // Throws IllegalStateException if the peer was blocked or the conversation changed while
        // waiting for the lock.
        check(peer !in activity.blocked && activity.conversation === opened)
        if (group && (!opened.hasRecipient() || room.membership() != Membership.JOINED)) throw IdentityFailure("Wait for a member to join before sending.")
        val queue = activity.vault.pendingMessages(roomId)
        // Queue the message while nobody can receive it or earlier messages are still waiting.
        if (opened.hasRecipient()) {
            // Sending directly only when the queue is empty keeps messages in order: with "a"
            // pending, "b" is queued behind it.
            if (queue.isEmpty()) opened.send(typed)
            else activity.vault.savePendingMessages(roomId, queue + typed)
        } else {
            activity.vault.savePendingMessages(roomId, queue + typed)
        }
    }

    withContext(Dispatchers.Main) {
        // The box is cleared only if it still holds the handled text, so anything typed in the
        // meantime is kept.
        if (composer.text.toString().trim() == typed) {
            composer.text.clear()
        }
    }
}
