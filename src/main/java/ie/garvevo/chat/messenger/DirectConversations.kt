/*
 * Finds, creates or joins one-to-one encrypted Matrix rooms, always while holding the shared
 * directState.directChats mutex, so starting a chat and accepting invites never interleave.
 * directPeer decides whether a room is a direct chat and with whom, either from the SDK's direct
 * flag or from the locally recorded knownDirect map, and preferred picks one room when several
 * match. startChat checks blocks and the identity service, reuses or reserves a room, creates one
 * if there is none, then waits for the room to sync before opening it. receiveDirectChats accepts
 * qualifying invites, and both paths record each room-to-peer pair in knownDirect.
 */
package ie.garvevo.chat.messenger

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.JoinRule
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomHistoryVisibility
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.use
import uniffi.matrix_sdk_base.EncryptionState

/**
 * Returns the other member's user id if [room] is a one-to-one chat, otherwise null.
 */
suspend fun MessengerActivity.directPeer(room: Room): String? {
    // Any room with more than two active members is never treated as one-to-one; the literal is 2u
    // because the member count is unsigned.
    if (room.activeMembersCount() > 2u) return null
    if (room.isDirect()) {
        // singleOrNull gives null when zero or several other heroes remain, which drops through to
        // the active human member list.
        return room.heroes()
            .map { it.userId }
            .filter { it != room.ownUserId() }
            .singleOrNull()
            ?: room.activeHumanMemberIds().filter { it != room.ownUserId() }.singleOrNull()
    }
    // A room without the SDK direct flag counts only if this code recorded it in knownDirect, and
    // it must then be joined, encrypted and invite-only.
    val peer = directState.knownDirect[room.id()] ?: return null
    if (room.membership() != Membership.JOINED) return null
    if (room.encryptionState() != EncryptionState.ENCRYPTED) return null
    if (room.roomInfo().joinRule !is JoinRule.Invite) return null
    // The sets are compared, so duplicate ids collapse; a room holding only the own user gives
    // {self}, which never equals {self, peer}.
    return if (room.activeHumanMemberIds().toSet() == setOf(room.ownUserId(), peer)) {
        peer
    } else {
        null
    }
}

/**
 * Picks the room with the lowest id whose latest event is a message, falling back to the lowest id.
 */
suspend fun MessengerActivity.preferred(rooms: List<Room>): Room? =
    if (rooms.size <= 1) {
        rooms.firstOrNull()
    } else {
        // Sorting by id makes the choice deterministic, so repeated calls pick the same room among
        // duplicates.
        val sorted = rooms.sortedBy { it.id() }
        sorted.firstOrNull { room ->
            room.latestEvent().use { value ->
                value is LatestEventValue.Remote && value.content is TimelineItemContent.MsgLike
            }
        }
            ?: sorted.first()
    }

/**
 * Opens or creates the direct chat with target; with calling true it stops once the room is ready
 * and does not open the conversation screen. It throws IdentityFailure when the contact is
 * blocked, not yet allowed, or the room is still syncing.
 */
suspend fun MessengerActivity.startChat(
    connected: Client,
    target: String,
    contact: Contact? = null,
    calling: Boolean = false,
) {
    directState.directChats.withLock {
        if (blocked.contains(target)) {
            throw IdentityFailure("Unblock this contact in Settings first.")
        }
        val hasCookie = identity.hasCookie
        // Without a cookie the identity service is skipped entirely, and only the locally found
        // room is used.
        if (hasCookie && !withContext(Dispatchers.IO) { identity.canChatWith(target) }) {
            throw IdentityFailure("You can start a chat after you both save each other's numbers.")
        }
        val rooms = connected.rooms()
        val existing = try {
            preferred(
                rooms.filter { room ->
                    room.membership() == Membership.JOINED &&
                        room.encryptionState() == EncryptionState.ENCRYPTED &&
                        directPeer(room) == target
                },
            )?.id()
        } finally {
            // Every handle from rooms() is closed, even if directPeer throws; only the id string
            // leaves this block.
            rooms.forEach { it.close() }
        }

        var lease: String? = null
        var roomId = existing
        // The reservation overrides existing: the service may name a different room, or return
        // only a lease for creating a new one.
        if (hasCookie) {
            // Ask the identity service which room to use; retry while it returns neither a room nor a lease.
            for (attempt in 0 until 11) {
                val reservation = withContext(Dispatchers.IO) {
                    identity.live("reserve", target, existing)
                }
                roomId = if (reservation.isNull("room_id")) null else reservation.getString("room_id")
                lease = if (reservation.isNull("lease")) null else reservation.getString("lease")
                if (roomId != null || lease != null) break
                delay(750L)
            }
            // In the worst case there are 11 attempts and 11 delays of 750 ms, about 8.25 s,
            // before check throws IllegalStateException.
            check(roomId != null || lease != null)
        }

        if (roomId == null) {
            val createdId = connected.createRoom(
                CreateRoomParameters(
                    name = null,
                    isEncrypted = true,
                    isDirect = true,
                    visibility = RoomVisibility.Private,
                    preset = RoomPreset.PRIVATE_CHAT,
                    invite = listOf(target),
                    historyVisibilityOverride = RoomHistoryVisibility.Invited,
                ),
            )
            // The check above guarantees that lease is non-null here, since roomId was null after
            // the reservation loop.
            if (hasCookie) {
                withContext(Dispatchers.IO) { identity.live("commit", target, createdId, lease) }
            }
            // Both maps are filled before opening, so later directPeer calls accept the new room
            // through the knownDirect path.
            directState.canonical[target] = createdId
            directState.knownDirect[createdId] = target
            if (calling) return@withLock
            open(connected.awaitRoomRemoteEcho(createdId), connected, contact)
            return@withLock
        }

        directState.canonical[target] = roomId
        // Wait for the room to show up locally, accepting the peer's invite if needed.
        for (attempt in 0 until 20) {
            val room = connected.getRoom(roomId)
            if (room != null) {
                var handedOff = false
                try {
                    if (room.membership() == Membership.INVITED) {
                        val inviter = room.inviter()
                        // If the invite is not from target or is not an encrypted, invite-only
                        // direct room, IllegalStateException propagates out of startChat and the
                        // room is closed.
                        check(
                            inviter != null && inviter.userId == target && !inviter.isIgnored &&
                                room.isDirect() &&
                                room.roomInfo().joinRule is JoinRule.Invite &&
                                room.encryptionState() == EncryptionState.ENCRYPTED,
                        )
                        room.join()
                        directState.knownDirect[room.id()] = target
                    }
                    if (room.membership() == Membership.JOINED && directPeer(room) == target) {
                        if (calling) return@withLock
                        // The conversation screen takes over the room from here.
                        handedOff = true
                        open(room, connected, contact)
                        return@withLock
                    }
                } finally {
                    // The room stays open only when it was passed to open; every other exit,
                    // including the calling return, closes it.
                    if (!handedOff) room.close()
                }
            }
            delay(500L)
        }
        throw IdentityFailure("Your chat is still syncing. Try again in a moment.")
    }
}

/**
 * Joins pending encrypted direct invites from users on [server] that the identity service allows.
 */
@Throws(ClientException::class)
suspend fun MessengerActivity.receiveDirectChats(connected: Client, server: String) {
    directState.directChats.withLock {
        val rooms = connected.rooms()
        try {
            for (room in rooms) {
                if (room.membership() != Membership.INVITED) continue
                if (room.encryptionState() != EncryptionState.ENCRYPTED) continue
                if (!room.isDirect() || room.roomInfo().joinRule !is JoinRule.Invite) continue
                val inviter = room.inviter() ?: continue
                val peerId = inviter.userId
                if (inviter.isIgnored || blocked.contains(peerId)) continue
                // Only inviters on the same server are accepted; "@ann:example.org" yields
                // "example.org".
                if (peerId.substringAfter(':') != server) continue
                // Ask the identity service about the same peer at most every 30 seconds.
                val now = SystemClock.elapsedRealtime()
                val lastCheck = directState.lastPeerCheck[peerId]
                if (lastCheck != null && now - lastCheck < 30_000L) continue
                // The timestamp is stored before asking, so a refused peer is skipped for 30 s. A
                // successful join removes it below.
                directState.lastPeerCheck[peerId] = now
                if (!withContext(Dispatchers.IO) { identity.canChatWith(peerId) }) continue
                // If join throws ClientException, the loop stops and the remaining invites wait
                // for the next call.
                room.join()
                directState.knownDirect[room.id()] = peerId
                directState.lastPeerCheck.remove(peerId)
            }
        } finally {
            rooms.forEach { it.close() }
        }
    }
}
