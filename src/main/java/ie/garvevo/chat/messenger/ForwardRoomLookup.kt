/*
 * Opens a joined room by id as a forwarding target, checking it is a direct chat with the
 * expected, unblocked peer.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership

internal class ForwardRoomLookup(
    private val connected: Client, private val id: String,
    private val activity: MessengerActivity, private val peer: String?,
) {
    suspend fun run(): PrivateRoom {
        val open = checkNotNull(connected.getRoom(id))
        try {
            check(open.membership() == Membership.JOINED)
            check(activity.directPeer(open) == peer)
            check(peer !in activity.blocked)
            // Only a non-null peer with a cookie identity needs the group-peer check.
            if (peer != null && activity.identity.hasCookie) check(activity.allowedGroupPeer(connected, peer))
            return PrivateRoom.open(open)
        } catch (failure: Exception) {
            // Failed checks close the room handle before rethrowing.
            open.close()
            throw failure
        }
    }
}
