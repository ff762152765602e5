/*
 * What the Chats list's two callbacks do. listRoomsPreview acknowledges the newest message from
 * the peer that a card shows, through acknowledgePreview under the same previewPending and
 * previewSlots bookkeeping listRooms uses, so one room never has two acknowledgements running.
 * listRoomsOpen reopens the room by id and goes through open, which checks blocks and builds the
 * conversation; a failure is written to the status line of the screen it was started from.
 */
package ie.garvevo.chat.messenger

import java.util.concurrent.CancellationException
import org.matrix.rustcomponents.sdk.Client

internal suspend fun MessengerActivity.listRoomsPreview(connected: Client, entry: InboxEntry) {
    val peer = entry.peer ?: return
    if (!resumed || !identity.hasCookie || !peer.startsWith("@") || !inboxState.previewPending.add(entry.id)) return
    try {
        inboxState.previewSlots.acquire()
        try {
            connected.getRoom(entry.id)?.use { acknowledgePreview(it, peer) }
        } finally {
            inboxState.previewSlots.release()
        }
    } finally {
        inboxState.previewPending.remove(entry.id)
    }
}

internal suspend fun MessengerActivity.listRoomsOpen(connected: Client, entry: InboxEntry) {
    val shown = status
    shown.text = "Opening encrypted chat…"
    try {
        val room = connected.getRoom(entry.id)
            ?: throw IdentityFailure("Open the conversation from Chats after sync.")
        open(room, connected)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the screen the tap came from is written to; open may already have replaced it.
        if (status === shown) shown.text = if (e is IdentityFailure) e.message else "Could not open this conversation. Try again."
    }
}
