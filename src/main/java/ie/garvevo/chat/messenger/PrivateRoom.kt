/*
 * Wraps a Matrix SDK room and its timeline for an encrypted one-to-one chat. open polls until the
 * room reports encryption, and only then is an instance built. receive installs a listener that
 * keeps a list in step with the SDK's timeline diffs and passes Message values to the caller after
 * each batch. The send, edit, react, retry and upload methods all act through that same timeline,
 * and most recheck encryption first. close releases the listener and typing handles, then the
 * timeline and room, so the instance is finished after it.
 */
package ie.garvevo.chat.messenger

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.AttachmentKind
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.EditedContent
import org.matrix.rustcomponents.sdk.EmbeddedEventDetails
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.ProfileDetails
import org.matrix.rustcomponents.sdk.ReceiptThread
import org.matrix.rustcomponents.sdk.ReceiptType
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.SendTarget
import org.matrix.rustcomponents.sdk.TextMessageContent
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineDiff
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.TimelineListener
import org.matrix.rustcomponents.sdk.TypingNotificationsListener
import org.matrix.rustcomponents.sdk.UploadParameters
import org.matrix.rustcomponents.sdk.UploadSource
import org.matrix.rustcomponents.sdk.messageEventContentNew
import uniffi.matrix_sdk_base.EncryptionState

/**
 * The constructor is private, so an instance only comes from open, which hands it a timeline only
 * after encryption was seen.
 */
internal class PrivateRoom private constructor(
    private val room: Room,
    private val timeline: Timeline,
) : AutoCloseable {
    companion object {
        @Throws(ClientException::class)
        suspend fun open(room: Room): PrivateRoom {
            // Waits until the room reports encryption before opening its timeline.
            repeat(10) {
                // The state is checked before the delay, so a room that is already encrypted
                // returns at once without waiting.
                if (room.latestEncryptionState() == EncryptionState.ENCRYPTED) {
                    return PrivateRoom(room, room.timeline())
                }
                delay(500)
            }
            // This is reached after ten failed checks and ten 500 ms delays, about five seconds.
            // error throws IllegalStateException, not the declared ClientException.
            error("Encrypted room state did not arrive.")
        }
    }

    /**
     * This holds the handle returned by receive's addListener and stays null until receive runs.
     * close cancels it.
     */
    private var listener: org.matrix.rustcomponents.sdk.TaskHandle? = null
    private var typing: org.matrix.rustcomponents.sdk.TaskHandle? = null

    /**
     * On every notification, changed gets true when peer's user ID is in the delivered list and
     * false otherwise. The handle is kept in typing for close.
     */
    fun watchTyping(peer: String, changed: (Boolean) -> Unit) {
        typing = room.subscribeToTypingNotifications(object : TypingNotificationsListener {
            override fun call(typingUserIds: List<String>) = changed(peer in typingUserIds)
        })
    }

    suspend fun typing(active: Boolean) = room.typingNotice(active)

    /**
     * Sends a read receipt for the given event ID through the timeline.
     */
    suspend fun read(id: String) = timeline.sendReadReceipt(ReceiptType.READ, id)

    /**
     * Returns the event ID of the peer's unthreaded read receipt, or null when the room has none
     * loaded for that user.
     */
    suspend fun receipt(peer: String) = room.loadUserReceipt(
        ReceiptType.READ,
        ReceiptThread.Unthreaded,
        peer,
    )?.eventId

    suspend fun receive(show: (List<Message>) -> Unit) {
        // Entries are nullable so that indices match the SDK timeline. Items that display maps to
        // null still hold a slot, which the index-based Insert, Set, Remove and Truncate diffs
        // rely on.
        val messages = mutableListOf<Message?>()
        listener = timeline.addListener(object : TimelineListener {
            override fun onUpdate(diff: List<TimelineDiff>) {
                // The lock makes overlapping onUpdate calls apply their batches one at a time, and
                // show also runs while it is held.
                synchronized(messages) {
                    diff.forEach {
                        when (it) {
                            is TimelineDiff.Append -> messages.addAll(it.values.map(::display))
                            TimelineDiff.Clear -> messages.clear()
                            is TimelineDiff.PushFront -> messages.add(0, display(it.value))
                            is TimelineDiff.PushBack -> messages.add(display(it.value))
                            // Popping an empty list is ignored instead of throwing.
                            TimelineDiff.PopFront -> if (messages.isNotEmpty()) {
                                messages.removeAt(0)
                            }
                            TimelineDiff.PopBack -> if (messages.isNotEmpty()) {
                                messages.removeAt(messages.lastIndex)
                            }
                            is TimelineDiff.Insert -> messages.add(it.index.toInt(), display(it.value))
                            is TimelineDiff.Set -> messages[it.index.toInt()] = display(it.value)
                            is TimelineDiff.Remove -> messages.removeAt(it.index.toInt())
                            is TimelineDiff.Truncate -> messages.subList(
                                it.length.toInt(),
                                messages.size,
                            ).clear()
                            is TimelineDiff.Reset -> {
                                messages.clear()
                                messages.addAll(it.values.map(::display))
                            }
                        }
                    }
                    // show gets a new list without the hidden null slots, once per batch rather
                    // than once per diff.
                    show(messages.filterNotNull())
                }
            }

            // use closes the TimelineItem however this returns. Items that are not events, such as
            // virtual ones, become null slots.
            private fun display(item: TimelineItem): Message? = item.use { item ->
                val event = item.asEvent() ?: return@use null
                event.let {
                    try {
                        // Only MsgLike content of kind Message carries a body. A redacted message
                        // is flagged separately and has no content.
                        val message = (it.content as? TimelineItemContent.MsgLike)?.content
                        val content = (message?.kind as? MsgLikeKind.Message)?.content
                        val redacted = message?.kind is MsgLikeKind.Redacted
                        // Image, video and audio become a MediaItem with the source serialized to
                        // JSON. The MIME type falls back to a default for each kind when info is
                        // missing.
                        val media = when (val kind = content?.msgType) {
                            is MessageType.Image -> MediaItem(
                                "Photo",
                                kind.content.source.toJson(),
                                kind.content.info?.mimetype ?: "image/jpeg",
                            )
                            is MessageType.Video -> MediaItem(
                                "Video",
                                kind.content.source.toJson(),
                                kind.content.info?.mimetype ?: "video/mp4",
                            )
                            is MessageType.Audio -> MediaItem(
                                "Voice message",
                                kind.content.source.toJson(),
                                kind.content.info?.mimetype ?: "audio/mp4",
                            )
                            else -> null
                        }
                        // Only text, media or redacted messages produce a Message. Any other
                        // message type or content gives null and stays hidden.
                        if (redacted || media != null || content?.msgType is MessageType.Text) {
                            // The reply preview is the first 100 characters of the quoted body. It
                            // is filled only when the embedded event is Ready and is itself a
                            // message, and details are destroyed either way.
                            val reply = message?.inReplyTo?.event()?.let { details ->
                                try {
                                    ((details as? EmbeddedEventDetails.Ready)?.content
                                        ?.let { it as? TimelineItemContent.MsgLike }
                                        ?.content?.kind as? MsgLikeKind.Message)?.content?.body?.take(100)
                                } finally {
                                    details.destroy()
                                }
                            }
                            // Failure is tested first, then a known event ID or Sent state.
                            // Otherwise, upload progress of 512 out of 2048 gives (512/2048*100) =
                            // 25 and "Uploading 25%". A zero total or no progress gives
                            // "Sending…".
                            val status = when {
                                it.localSendState is EventSendState.SendingFailed ->
                                    if ((it.localSendState as EventSendState.SendingFailed).isRecoverable) "Retrying automatically" else "Failed"
                                it.eventOrTransactionId is EventOrTransactionId.EventId ||
                                    it.localSendState is EventSendState.Sent -> "\u2713 Sent"
                                else -> (it.localSendState as? EventSendState.NotSentYet)
                                    ?.progress?.progress?.let { progress ->
                                        if (progress.total > 0u) {
                                            "Uploading ${(progress.current.toDouble() / progress.total.toDouble() * 100).toInt().coerceIn(0, 100)}%"
                                        } else "Sending\u2026"
                                    } ?: "Sending\u2026"
                            }
                            // The arguments are positional. The event ID comes from the item's ID
                            // or else from the Sent state, and media is never marked editable.
                            // Reactions with no senders are dropped, and the rest become "key
                            // count" pairs joined by two spaces. The display name is used only
                            // when the profile is Ready and not ambiguous, and the sender ID is
                            // used otherwise.
                            Message(
                                item.uniqueId().id,
                                when {
                                    media != null -> "\u25b6 ${media.title} \u00b7 Tap to open"
                                    content != null -> content.body
                                    else -> "Message deleted"
                                },
                                it.isOwn,
                                (it.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
                                    ?: (it.localSendState as? EventSendState.Sent)?.eventId,
                                status,
                                it.readReceipts.keys.toSet(),
                                it.isEditable && media == null,
                                it.canBeRepliedTo,
                                redacted,
                                content?.isEdited ?: false,
                                message?.inReplyTo?.eventId(),
                                reply,
                                it.reactions
                                    .filter { it.senders.isNotEmpty() }
                                    .joinToString("  ") { reaction -> "${reaction.key} ${reaction.senders.size}" },
                                media,
                                it.sender,
                                (it.senderProfile as? ProfileDetails.Ready)
                                    ?.takeIf { !it.displayNameAmbiguous }?.displayName
                                    ?: it.sender,
                                it.timestamp.toLong(),
                                (it.eventOrTransactionId as? EventOrTransactionId.TransactionId)?.transactionId,
                                it.localSendState is EventSendState.SendingFailed,
                            )
                        } else null
                    } finally {
                        // The event handle is destroyed even when conversion throws.
                        it.destroy()
                    }
                }
            }
        })
    }

    /**
     * Asks for 30 older events. They arrive as diffs through the receive listener, not as a return
     * value.
     */
    suspend fun loadOlder() = timeline.paginateBackwards(30u)

    /**
     * value is the reaction key for React, is ignored for Delete, and is the new text for Edit and
     * Reply.
     */
    suspend fun change(target: Message, action: String, value: String) {
        check(room.latestEncryptionState() == EncryptionState.ENCRYPTED)
        // Messages still held only locally have no event ID, so any action on them throws
        // IllegalArgumentException here.
        val eventId = requireNotNull(target.eventId)
        val id = EventOrTransactionId.EventId(eventId)
        require(!target.deleted)
        when (action) {
            "React" -> {
                // Toggling means sending the same key twice removes the user's reaction.
                timeline.toggleReaction(id, value)
                return
            }
            "Delete" -> {
                require(target.own)
                timeline.redactEvent(id, null)
                return
            }
            "Edit", "Reply" -> Unit
            else -> error("Unknown message action")
        }
        // This check applies only to Edit and Reply, since React and Delete have already returned.
        // A blank value or one over 4000 characters throws.
        require(value.isNotBlank() && value.length <= 4000)
        messageEventContentNew(MessageType.Text(TextMessageContent(value, null))).use { content ->
            if (action == "Reply") {
                require(target.replyable)
                // sendReply returns a handle that is closed at once; the reply itself then appears
                // through the listener.
                timeline.sendReply(content, eventId).close()
            } else {
                // Only the user's own messages that the SDK marked editable can be edited, and
                // display already excludes media.
                require(target.own && target.editable)
                timeline.edit(id, EditedContent.RoomMessage(content))
            }
        }
    }

    /**
     * This applies only to the user's own local echoes that have no event ID yet, identified by
     * their transaction ID. cancel aborts the send, and otherwise the send is retried.
     */
    suspend fun pendingAction(message: Message, cancel: Boolean) = withContext(Dispatchers.IO) {
        check(message.own && message.eventId == null)
        val id = EventOrTransactionId.TransactionId(requireNotNull(message.transaction))
        if (cancel) timeline.abortSend(id, SendTarget.Event)
        else {
            check(room.latestEncryptionState() == EncryptionState.ENCRYPTED)
            timeline.retrySend(id, SendTarget.Event).also {
                // After a retry, the room's send queue is enabled again if it is off.
                if (!room.isSendQueueEnabled()) room.enableSendQueue(true)
            }
        }
    }

    suspend fun attach(source: UploadSource, kind: AttachmentKind) = withContext(Dispatchers.IO) {
        // An upload needs at least two joined members and an encrypted room.
        check(hasRecipient())
        check(room.latestEncryptionState() == EncryptionState.ENCRYPTED)
        val operation = timeline.sendAttachment(
            UploadParameters(source, null, null, null, null),
            kind,
        )
        try {
            // join waits for the upload. If the coroutine is cancelled, the upload is cancelled
            // too before the exception is rethrown, and use {} closes the handle on every path.
            operation.join()
        } catch (cause: CancellationException) {
            operation.cancel()
            throw cause
        } finally {
            operation.use {}
        }
    }

    suspend fun send(text: String) {
        check(room.latestEncryptionState() == EncryptionState.ENCRYPTED)
        // The text is sent as is, with no blank or length check, and the send handle is closed
        // right away.
        messageEventContentNew(MessageType.Text(TextMessageContent(text, null))).use { content ->
            timeline.send(content).close()
        }
    }

    fun roomId(): String = room.id()

    /**
     * True once more than one member has joined the room.
     */
    fun hasRecipient(): Boolean = room.joinedMembersCount() > 1u

    /**
     * The typing and listener tasks are cancelled and closed before the timeline and room they
     * came from. Handles still null are skipped.
     */
    override fun close() {
        typing?.cancel()
        typing?.close()
        listener?.cancel()
        listener?.close()
        timeline.close()
        room.close()
    }
}
