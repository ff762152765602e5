/*
 * Routes the activity to a conversation from either a view intent with a parseable link or a
 * notification intent with a room id and a matching navigation key. Both paths cancel the previous
 * links.navigating job, so only the newest request proceeds. Notification rooms are polled until
 * they appear joined and encrypted, then opened unless the direct peer is blocked.
 */
package ie.garvevo.chat.messenger

import android.content.Intent
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership
import uniffi.matrix_sdk_base.EncryptionState

fun MessengerActivity.receiveNavigation(incoming: Intent) {
    if (incoming.action == Intent.ACTION_VIEW) {
        val link = FonviLink.parse(incoming.dataString)
        incoming.data = null
        // Intents relaunched from recents are skipped, so an old link is not opened again.
        if (link != null && incoming.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0) {
            links.requestedRoom = null
            links.navigating?.cancel()
            links.navigating = null
            links.pendingLink = link
            routeLink()
        }
        return
    }
    val roomId = incoming.getStringExtra("notificationRoom")
    if (roomId == null || incoming.getStringExtra("navigationKey") != BackgroundNotifications.navigationKey(this)) {
        return
    }
    // Only accept Matrix room ids of a sane length
    val validRoom = roomId.takeIf { it.startsWith("!") && it.length in 2..512 } ?: return
    links.requestedRoom = validRoom
    // The extras are removed so the same intent cannot route this room twice.
    incoming.removeExtra("notificationRoom")
    incoming.removeExtra("navigationKey")
    links.pendingLink = null
    // When navigation is not ready, requestedRoom stays set for a later routeNotification call.
    if (links.navigationReady) client?.let(::routeNotification)
}

fun MessengerActivity.routeNotification(connected: Client) {
    val requestedRoom = links.requestedRoom ?: return
    links.requestedRoom = null
    links.navigating?.cancel()
    links.navigating = tasks.launch {
        // Fifteen attempts 750 ms apart give sync about 11 seconds to deliver the room before the
        // toast.
        repeat(15) {
            val room = connected.getRoom(requestedRoom)
            if (room != null) {
                if (room.membership() == Membership.JOINED && room.encryptionState() == EncryptionState.ENCRYPTED) {
                    try {
                        val blockedPeers = blocked
                        if (directPeer(room) in blockedPeers) {
                            room.close()
                            return@launch
                        }
                        open(room, connected)
                        return@launch
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // This handle is let go; the next attempt after the delay fetches another.
                        room.close()
                    }
                } else {
                    room.close()
                }
            }
            delay(750)
        }
        Toast.makeText(this@routeNotification, "Open the conversation from Chats after sync.", Toast.LENGTH_LONG).show()
    }
}
