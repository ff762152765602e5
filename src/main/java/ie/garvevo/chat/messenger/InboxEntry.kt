/*
 * One row of the Chats list and how it is built from a room. inboxEntry reads the room summary's
 * latest event into the name, the one-line preview and its time. A message hidden on this device
 * (vault.hidden, keyed by event id) or, in a group, sent by a blocked user is left out, exactly as
 * the conversation screen leaves it out, so the row never shows what the chat does not. Photo and
 * online state are filled in later by listRooms from its throttled refresh.
 */
package ie.garvevo.chat.messenger

import java.util.concurrent.CancellationException
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.ProfileDetails
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.use

/**
 * [id] is the room id; [peer] the direct peer, null for other rooms. [time] is the shown message's
 * time in ms, null when no message is shown, and [fromPeer] whether that message came from [peer].
 */
data class InboxEntry(
    val id: String,
    val peer: String?,
    val group: Boolean,
    val name: String,
    val preview: String,
    val time: Long?,
    val fromPeer: Boolean,
    val avatar: String? = null,
    val peerPhoto: String? = null,
    val online: Boolean = false,
)

/**
 * [peer] is the direct peer, or the room's own id when the room has none (as listRooms keys it).
 */
internal suspend fun MessengerActivity.inboxEntry(
    room: Room,
    peer: String,
    blocked: Set<String>,
    hidden: Map<String, Long>,
): InboxEntry {
    val id = room.id()
    val direct = peer.takeIf { it != id }
    val group = direct == null && !room.isDirect()
    val name = room.displayName()?.takeIf { it.isNotBlank() }
        ?: direct?.removePrefix("@")?.substringBefore(':') ?: "Conversation"
    var preview = "End-to-end encrypted"
    var time: Long? = null
    var fromPeer = false
    try {
        room.latestEvent().use { latest ->
            // A Local value is this device's own message still being sent, so it has no event id.
            val remote = latest as? LatestEventValue.Remote
            val local = latest as? LatestEventValue.Local
            val sender = remote?.sender ?: local?.sender ?: return@use
            val text = previewText(remote?.content ?: local?.content) ?: return@use
            if (group && sender in blocked) return@use
            // The summary carries no event id, so the timeline names the newest event; it is only
            // opened when this room has hidden messages at all.
            if (remote != null && hidden.isNotEmpty() && room.timeline().use { it.latestEventId() } in hidden) return@use
            val by = (remote?.profile as? ProfileDetails.Ready)?.displayName
            preview = when {
                local != null || remote?.isOwn == true -> "You: $text"
                group && by != null -> "$by: $text"
                else -> text
            }
            time = (remote?.timestamp ?: local?.timestamp)?.toLong()
            fromPeer = remote != null && direct != null && sender == direct
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // An unreadable latest event leaves the neutral line; the room is still listed.
    }
    return InboxEntry(id, direct, group, name, preview, time, fromPeer, room.avatarUrl())
}

/** The one-line text of a message-like event, with media named as the chat names it. */
private fun previewText(content: TimelineItemContent?): String? {
    val kind = (content as? TimelineItemContent.MsgLike)?.content?.kind ?: return null
    if (kind is MsgLikeKind.Redacted) return "Message deleted"
    val message = (kind as? MsgLikeKind.Message)?.content ?: return "Encrypted message"
    return when (message.msgType) {
        is MessageType.Image -> "Photo"
        is MessageType.Video -> "Video"
        is MessageType.Audio -> "Voice message"
        else -> message.body.replace('\n', ' ')
    }
}
