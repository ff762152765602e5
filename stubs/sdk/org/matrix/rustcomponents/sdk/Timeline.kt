/*
 * Stand-in for the Matrix client SDK's Timeline and its item, content, diff, send and upload
 * types (org.matrix.rustcomponents.sdk). A Timeline shows one room's messages as its client's user
 * sees them: the loaded window of server events (latest edit applied, reactions grouped,
 * redactions, replies, other members' read receipts), then the client's local echoes with their
 * send states. Each listener first gets a Reset, then the diffs between what it saw and what is
 * now, in order, on the client's callback thread.
 */
package org.matrix.rustcomponents.sdk

import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

interface TimelineListener { fun onUpdate(diff: List<TimelineDiff>) }

sealed class TimelineDiff {
    data class Append(val values: List<TimelineItem>) : TimelineDiff()
    object Clear : TimelineDiff()
    data class PushFront(val value: TimelineItem) : TimelineDiff()
    data class PushBack(val value: TimelineItem) : TimelineDiff()
    object PopFront : TimelineDiff()
    object PopBack : TimelineDiff()
    data class Insert(val index: UInt, val value: TimelineItem) : TimelineDiff()
    data class Set(val index: UInt, val value: TimelineItem) : TimelineDiff()
    data class Remove(val index: UInt) : TimelineDiff()
    data class Truncate(val length: UInt) : TimelineDiff()
    data class Reset(val values: List<TimelineItem>) : TimelineDiff()
}

data class TimelineUniqueId(val id: String)

class TimelineItem internal constructor(internal val id: String, internal val event: EventTimelineItem) : Disposable, AutoCloseable {
    /**
     * Every item in this stub wraps an event, so this never gives null. In the SDK the timeline
     * also holds virtual items such as date dividers and the read marker, and for those asEvent
     * gives null.
     */
    fun asEvent(): EventTimelineItem? = event
    fun uniqueId() = TimelineUniqueId(id)
    /**
     * Here destroy does nothing, as do the other destroy and close methods in this stub. In the
     * SDK's generated bindings, destroy releases the native object behind the item.
     */
    override fun destroy() = Unit
    override fun close() = destroy()
}

data class EventTimelineItem(
    val eventOrTransactionId: EventOrTransactionId,
    val sender: String,
    val senderProfile: ProfileDetails,
    val isOwn: Boolean,
    val isEditable: Boolean,
    val content: TimelineItemContent,
    val timestamp: ULong,
    val reactions: List<Reaction>,
    val localSendState: EventSendState?,
    val readReceipts: Map<String, Receipt>,
    val canBeRepliedTo: Boolean,
) : Disposable {
    override fun destroy() = Unit
}

data class Reaction(val key: String, val senders: List<ReactionSenderData>)
data class ReactionSenderData(val senderId: String)
data class Receipt(val timestamp: ULong?)

sealed class ProfileDetails {
    object Unavailable : ProfileDetails()
    data class Ready(val displayName: String?, val displayNameAmbiguous: Boolean) : ProfileDetails()
}

sealed class EventOrTransactionId {
    data class EventId(val eventId: String) : EventOrTransactionId()
    data class TransactionId(val transactionId: String) : EventOrTransactionId()
}

data class AbstractProgress(val current: ULong, val total: ULong)
data class MediaUploadProgress(val progress: AbstractProgress)

sealed class EventSendState {
    data class NotSentYet(val progress: MediaUploadProgress?) : EventSendState()
    data class SendingFailed(val isRecoverable: Boolean) : EventSendState()
    data class Sent(val eventId: String) : EventSendState()
}

sealed class TimelineItemContent {
    data class MsgLike(val content: MsgLikeContent) : TimelineItemContent()
}

data class MsgLikeContent(val kind: MsgLikeKind, val inReplyTo: InReplyToDetails?)

sealed class MsgLikeKind {
    data class Message(val content: MessageContent) : MsgLikeKind()
    object Redacted : MsgLikeKind()
}

data class MessageContent(val msgType: MessageType, val body: String, val isEdited: Boolean)

data class InReplyToDetails(private val id: String, private val details: EmbeddedEventDetails) {
    fun eventId() = id
    fun event() = details
}

sealed class EmbeddedEventDetails : Disposable {
    object Unavailable : EmbeddedEventDetails()
    data class Ready(val content: TimelineItemContent) : EmbeddedEventDetails()
    override fun destroy() = Unit
}

sealed class MessageFormat
data class FormattedBody(val format: MessageFormat, val body: String)
data class Mentions(val userIds: List<String>, val room: Boolean)
data class TextMessageContent(val body: String, val formatted: FormattedBody?)
data class ImageInfo(val height: ULong? = null, val width: ULong? = null, val mimetype: String? = null, val size: ULong? = null)
data class VideoInfo(
    val duration: Duration? = null, val height: ULong? = null, val width: ULong? = null,
    val mimetype: String? = null, val size: ULong? = null,
)
data class AudioInfo(val duration: Duration?, val size: ULong?, val mimetype: String?, val waveform: List<UShort>?)
data class ImageMessageContent(val filename: String, val caption: String?, val source: MediaSource, val info: ImageInfo?)
data class VideoMessageContent(val filename: String, val caption: String?, val source: MediaSource, val info: VideoInfo?)
data class AudioMessageContent(val filename: String, val caption: String?, val source: MediaSource, val info: AudioInfo?)

sealed class MessageType {
    data class Text(val content: TextMessageContent) : MessageType()
    data class Image(val content: ImageMessageContent) : MessageType()
    data class Video(val content: VideoMessageContent) : MessageType()
    data class Audio(val content: AudioMessageContent) : MessageType()
}

/** The body a Matrix message of this type carries: the text, or the caption or file name. */
internal fun MessageType.body() = when (this) {
    is MessageType.Text -> content.body
    is MessageType.Image -> content.caption ?: content.filename
    is MessageType.Video -> content.caption ?: content.filename
    is MessageType.Audio -> content.caption ?: content.filename
}

class RoomMessageEventContentWithoutRelation internal constructor(internal val msgType: MessageType) : Disposable, AutoCloseable {
    override fun destroy() = Unit
    override fun close() = destroy()
}

fun messageEventContentNew(msgtype: MessageType) = RoomMessageEventContentWithoutRelation(msgtype)

sealed class EditedContent {
    data class RoomMessage(val content: RoomMessageEventContentWithoutRelation) : EditedContent()
}

sealed class LatestEventValue : Disposable {
    object None : LatestEventValue()
    data class Remote(
        val timestamp: ULong, val sender: String, val isOwn: Boolean,
        val profile: ProfileDetails, val content: TimelineItemContent,
    ) : LatestEventValue()
    data class Local(val timestamp: ULong, val sender: String, val content: TimelineItemContent) : LatestEventValue()
    override fun destroy() = Unit
}

enum class ReceiptType { READ }

sealed class ReceiptThread {
    object Unthreaded : ReceiptThread()
}

sealed class SendTarget { object Event : SendTarget() }

sealed class UploadSource {
    class Data(val bytes: ByteArray, val filename: String) : UploadSource()
}

data class UploadParameters(
    val source: UploadSource,
    val caption: String?,
    val formattedCaption: FormattedBody?,
    val mentions: Mentions?,
    val inReplyTo: String?,
)

sealed class AttachmentKind {
    data class Image(val imageInfo: ImageInfo) : AttachmentKind()
    data class Video(val videoInfo: VideoInfo) : AttachmentKind()
    data class Voice(val audioInfo: AudioInfo, val waveform: List<Float>) : AttachmentKind()
}

/** A message waiting in its client's send queue, shown as a local echo. */
internal class Echo(val txn: String, val roomId: String, var content: MessageType, val replyTo: String?, val upload: Upload? = null) {
    val created = System.currentTimeMillis()
    var state: EventSendState = EventSendState.NotSentYet(null)
    var done = CompletableFuture<Unit>()
}

internal class Upload(val bytes: ByteArray, val mime: String, val url: String)

class SendHandle internal constructor() : Disposable, AutoCloseable {
    override fun destroy() = Unit
    override fun close() = destroy()
}

class SendAttachmentJoinHandle internal constructor(private val timeline: Timeline, private val echo: Echo) : Disposable, AutoCloseable {
    /** Waits until the file is uploaded and its event sent; throws if that failed or was cancelled. */
    suspend fun join() { echo.done.await() }
    fun cancel() { timeline.abort(echo.txn) }
    override fun destroy() = Unit
    override fun close() = destroy()
}

class Timeline internal constructor(private val room: Room) : Disposable, AutoCloseable {
    private val client = room.client
    private val server = client.server
    private val me = client.userId
    /** Index of the first server event of the loaded window. */
    @Volatile private var start = room.read { back(it, it.events.size, 20) }

    /** The index n visible messages back from end, or 0 when there are fewer. */
    private fun back(r: RoomState, end: Int, n: Int): Int {
        var i = end
        var count = 0
        while (i > 0 && count < n) if (shown(r, --i)) count++
        return i
    }

    private fun shown(r: RoomState, i: Int) =
        r.events[i].kind == EvKind.MESSAGE && r.visible(me, i) && r.events[i].sender !in server.account(me).ignored

    /** The items from server index [from] on, then the local echoes; called with the lock held. */
    private fun items(r: RoomState, from: Int): List<TimelineItem> {
        val indices = (from until r.events.size).filter { shown(r, it) }
        val readers = HashMap<Int, MutableMap<String, Receipt>>()
        r.receipts.forEach { (user, receipt) ->
            if (user == me || !r.joined(user)) return@forEach
            indices.lastOrNull { it <= receipt.first }?.let { readers.getOrPut(it) { HashMap() }[user] = Receipt(receipt.second.toULong()) }
        }
        val ignored = server.account(me).ignored
        val reacted = r.events.withIndex()
            .filter { (j, it) -> it.kind == EvKind.REACTION && !it.redacted && it.sender !in ignored && r.visible(me, j) }
            .map { it.value }.groupBy { it.relates }
        val remote = indices.map { i ->
            val e = r.events[i]
            val reactions = if (e.redacted) emptyList() else reacted[e.id].orEmpty().groupBy { it.key!! }
                .map { (key, list) -> Reaction(key, list.map { ReactionSenderData(it.sender) }) }
            TimelineItem(e.txn ?: e.id, EventTimelineItem(
                EventOrTransactionId.EventId(e.id), e.sender, room.profile(r, e.sender), e.sender == me,
                e.sender == me && !e.redacted && e.msg is MessageType.Text, room.content(r, e, true), e.ts.toULong(),
                reactions, null, readers[i].orEmpty(), !e.redacted,
            ))
        }
        val local = client.echoes.filter { it.roomId == r.id }.map { echo ->
            TimelineItem(echo.txn, EventTimelineItem(
                EventOrTransactionId.TransactionId(echo.txn), me, room.profile(r, me), true,
                echo.content is MessageType.Text, room.itemContent(r, echo.content, echo.replyTo, false, true),
                echo.created.toULong(), emptyList(), echo.state, emptyMap(), false,
            ))
        }
        return remote + local
    }

    /** Changes the room's state under the server lock and tells the subscriptions; fails while the server is out of reach. */
    private fun <T> write(block: (RoomState) -> T): T = server.locked { client.reach(); block(server.room(room.id())).also { server.changed() } }

    private fun index(r: RoomState, eventId: String): Int {
        val i = r.events.indexOfFirst { it.id == eventId }
        if (i < 0 || !r.visible(me, i)) StandInHomeserver.fail("M_NOT_FOUND: event $eventId")
        return i
    }

    private fun joined(r: RoomState) { if (!r.joined(me)) StandInHomeserver.fail("M_FORBIDDEN: not in ${r.id}") }

    suspend fun addListener(listener: TimelineListener): TaskHandle {
        var last: List<TimelineItem>? = null
        return server.subscribe(object : Sub(client) {
            override fun refresh() = show(room.read { items(it, start) })

            /** Out of reach, only the local echoes change; the server's items stay as last shown. */
            override fun offline() {
                val (remote, local) = room.read { items(it, start) }.partition { it.event.eventOrTransactionId is EventOrTransactionId.EventId }
                show((last?.filter { it.event.eventOrTransactionId is EventOrTransactionId.EventId } ?: remote) + local)
            }

            fun show(now: List<TimelineItem>) {
                val diffs = last?.let { diff(it, now) } ?: listOf(TimelineDiff.Reset(now))
                last = now
                if (diffs.isNotEmpty()) listener.onUpdate(diffs)
            }
        })
    }

    /** Loads up to numEvents older messages; true when the start of the visible history is reached. */
    suspend fun paginateBackwards(numEvents: UShort): Boolean = write { r ->
        start = back(r, start, numEvents.toInt())
        (0 until start).none { shown(r, it) }
    }

    suspend fun latestEventId(): String? = room.read { r -> r.events.indices.lastOrNull { shown(r, it) }?.let { r.events[it].id } }

    suspend fun getEventTimelineItemByEventId(eventId: String): EventTimelineItem = room.read { r ->
        items(r, 0).firstOrNull { (it.event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId == eventId }?.event
            ?: StandInHomeserver.fail("M_NOT_FOUND: event $eventId")
    }

    suspend fun sendReadReceipt(receiptType: ReceiptType, eventId: String) = write { r ->
        val i = index(r, eventId)
        val old = r.receipts[me]
        if (receiptType == ReceiptType.READ && (old == null || old.first < i)) r.receipts[me] = i to System.currentTimeMillis()
    }

    suspend fun send(msg: RoomMessageEventContentWithoutRelation) = queue(msg.msgType, null)

    suspend fun sendReply(msg: RoomMessageEventContentWithoutRelation, eventId: String) = queue(msg.msgType, eventId)

    private fun queue(type: MessageType, replyTo: String?): SendHandle {
        val echo = Echo(StandInHomeserver.random(16), room.id(), type, replyTo)
        client.enqueue(echo)
        return SendHandle()
    }

    /** Removes a local echo that was not sent yet; false when there is none. */
    internal fun abort(txn: String): Boolean {
        val echo = server.locked {
            client.echoes.firstOrNull { it.txn == txn }?.also { client.echoes -= it; server.changed() }
        } ?: return false
        echo.done.completeExceptionally(CancellationException("Send aborted"))
        return true
    }

    suspend fun abortSend(eventOrTransactionId: EventOrTransactionId, target: SendTarget): Boolean =
        (eventOrTransactionId as? EventOrTransactionId.TransactionId)?.let { abort(it.transactionId) } ?: false

    /** Sends a failed local echo again; false when there is no such failed echo. */
    suspend fun retrySend(eventOrTransactionId: EventOrTransactionId, target: SendTarget): Boolean {
        val txn = (eventOrTransactionId as? EventOrTransactionId.TransactionId)?.transactionId ?: return false
        val found = server.locked {
            client.echoes.firstOrNull { it.txn == txn && it.state is EventSendState.SendingFailed }?.also {
                it.state = EventSendState.NotSentYet(null)
                it.done = CompletableFuture()
                server.changed()
            } != null
        }
        if (found) client.kick(room.id())
        return found
    }

    suspend fun toggleReaction(itemId: EventOrTransactionId, key: String) = write { r ->
        val id = (itemId as? EventOrTransactionId.EventId)?.eventId ?: StandInHomeserver.fail("Cannot react to a local echo")
        joined(r)
        if (r.events[index(r, id)].let { it.kind != EvKind.MESSAGE || it.redacted }) StandInHomeserver.fail("Cannot react to $id")
        val mine = r.events.firstOrNull { it.kind == EvKind.REACTION && it.relates == id && it.sender == me && it.key == key && !it.redacted }
        if (mine != null) mine.redacted = true
        else r.events += Ev(server.newEventId(), EvKind.REACTION, "m.reaction", me, System.currentTimeMillis(), relates = id, key = key)
    }

    /** Redacts an event the own user sent, or any with the redact level. */
    suspend fun redactEvent(eventOrTransactionId: EventOrTransactionId, reason: String?) = write { r ->
        val id = (eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId ?: StandInHomeserver.fail("Cannot redact a local echo")
        joined(r)
        val e = r.events[index(r, id)]
        if (e.sender != me && r.level(me) < (r.levels.redact ?: 50)) StandInHomeserver.fail("M_FORBIDDEN: may not redact")
        e.redacted = true
    }

    /**
     * Editing a local echo fails in this stub. The SDK's edit also accepts a transaction id and
     * changes the queued message before it is sent.
     */
    suspend fun edit(eventOrTransactionId: EventOrTransactionId, newContent: EditedContent) = write { r ->
        val id = (eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId ?: StandInHomeserver.fail("Cannot edit a local echo")
        val type = (newContent as EditedContent.RoomMessage).content.msgType
        joined(r)
        val e = r.events[index(r, id)]
        if (e.kind != EvKind.MESSAGE || e.sender != me || e.redacted) StandInHomeserver.fail("M_FORBIDDEN: may not edit")
        r.events += Ev(server.newEventId(), EvKind.EDIT, "m.room.message", me, System.currentTimeMillis(), msg = type, relates = e.id)
    }

    /** Queues the file as a local echo; the send queue uploads it to the media store, then sends it. */
    suspend fun sendAttachment(params: UploadParameters, attachmentKind: AttachmentKind): SendAttachmentJoinHandle {
        val (bytes, name) = (params.source as UploadSource.Data).let { it.bytes to it.filename }
        val size = bytes.size.toULong()
        val guess = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val source = MediaSource(server.newMediaUrl())
        val (type, mime) = when (attachmentKind) {
            is AttachmentKind.Image -> (attachmentKind.imageInfo.mimetype ?: guess).let { mime ->
                MessageType.Image(ImageMessageContent(name, params.caption, source, attachmentKind.imageInfo.copy(mimetype = mime, size = size))) to mime
            }
            is AttachmentKind.Video -> (attachmentKind.videoInfo.mimetype ?: guess).let { mime ->
                MessageType.Video(VideoMessageContent(name, params.caption, source, attachmentKind.videoInfo.copy(mimetype = mime, size = size))) to mime
            }
            is AttachmentKind.Voice -> (attachmentKind.audioInfo.mimetype ?: guess).let { mime ->
                MessageType.Audio(AudioMessageContent(name, params.caption, source, attachmentKind.audioInfo.copy(mimetype = mime, size = size))) to mime
            }
        }
        val echo = Echo(StandInHomeserver.random(16), room.id(), type, params.inReplyTo, Upload(bytes, mime, source.url()))
        client.enqueue(echo)
        return SendAttachmentJoinHandle(this, echo)
    }

    override fun destroy() = Unit
    override fun close() = destroy()

    private companion object {
        /** The diffs that turn old into new, keeping items whose unique id stays. */
        fun diff(old: List<TimelineItem>, new: List<TimelineItem>): List<TimelineDiff> {
            val ids = new.mapTo(HashSet()) { it.id }
            val current = old.toMutableList()
            val out = mutableListOf<TimelineDiff>()
            for (i in current.indices.reversed()) if (current[i].id !in ids) {
                current.removeAt(i)
                out += TimelineDiff.Remove(i.toUInt())
            }
            val kept = current.mapTo(HashSet()) { it.id }
            if (current.map { it.id } != new.map { it.id }.filter { it in kept }) return listOf(TimelineDiff.Reset(new))
            new.forEachIndexed { i, item ->
                if (i < current.size && current[i].id == item.id) {
                    if (current[i].event != item.event) { current[i] = item; out += TimelineDiff.Set(i.toUInt(), item) }
                } else {
                    current.add(i, item)
                    out += when (i) {
                        current.lastIndex -> TimelineDiff.PushBack(item)
                        0 -> TimelineDiff.PushFront(item)
                        else -> TimelineDiff.Insert(i.toUInt(), item)
                    }
                }
            }
            return out
        }
    }
}
