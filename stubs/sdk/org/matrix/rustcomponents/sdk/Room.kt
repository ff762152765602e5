/*
 * Stand-in for the Matrix client SDK's Room and its member, power-level and room-creation types
 * (org.matrix.rustcomponents.sdk). A Room is a live view of one room on the in-process
 * StandInHomeserver as its client's user sees it. Membership changes follow the server's rules:
 * inviting needs the invite level, kicking needs the kick level and a higher level than the
 * target, and power levels change only from users allowed to send them and never above their own.
 */
package org.matrix.rustcomponents.sdk

import uniffi.matrix_sdk_base.EncryptionState
import uniffi.ruma_events.MessageLikeEventType

enum class Membership { INVITED, JOINED, LEFT }

sealed class MembershipState {
    object Invite : MembershipState()
    object Join : MembershipState()
    object Leave : MembershipState()
}

sealed class PowerLevel {
    object Infinite : PowerLevel()
    data class Value(val value: Long) : PowerLevel()
}

sealed class JoinRule {
    object Invite : JoinRule()
}

sealed class RoomVisibility {
    object Private : RoomVisibility()
}

enum class RoomPreset { PRIVATE_CHAT }

sealed class RoomHistoryVisibility {
    object Invited : RoomHistoryVisibility()
    object Joined : RoomHistoryVisibility()
    object Shared : RoomHistoryVisibility()
}

data class PowerLevels(
    val usersDefault: Int?,
    val eventsDefault: Int?,
    val stateDefault: Int?,
    val ban: Int?,
    val kick: Int?,
    val redact: Int?,
    val invite: Int?,
    val notifications: Map<String, Int>?,
    val users: Map<String, Int>,
    val events: Map<String, Int>,
)

data class CreateRoomParameters(
    val name: String?,
    val isEncrypted: Boolean,
    val isDirect: Boolean = false,
    val visibility: RoomVisibility,
    val preset: RoomPreset,
    val invite: List<String>? = null,
    val powerLevelContentOverride: PowerLevels? = null,
    val historyVisibilityOverride: RoomHistoryVisibility? = null,
)

data class UserPowerLevelUpdate(val userId: String, val powerLevel: Long)

data class RoomHero(val userId: String, val displayName: String?, val avatarUrl: String?)

data class RoomInfo(val id: String, val isDirect: Boolean, val joinRule: JoinRule?, val historyVisibility: RoomHistoryVisibility)

data class RoomMember(
    val userId: String,
    val displayName: String?,
    val avatarUrl: String?,
    val membership: MembershipState,
    val isNameAmbiguous: Boolean,
    val powerLevel: PowerLevel,
    val isIgnored: Boolean,
)

/** The own user's rights under the room's power levels, read when it was fetched. */
class RoomPowerLevels internal constructor(private val invite: Boolean, private val kick: Boolean) : Disposable, AutoCloseable {
    fun canOwnUserInvite() = invite
    fun canOwnUserKick() = kick
    override fun destroy() = Unit
    override fun close() = destroy()
}

class RoomMembersIterator internal constructor(private val members: List<RoomMember>) : Disposable, AutoCloseable {
    private var next = 0
    fun nextChunk(chunkSize: UInt): List<RoomMember>? {
        if (next >= members.size) return null
        return members.subList(next, minOf(members.size, next + chunkSize.toInt())).also { next += it.size }
    }
    override fun destroy() = Unit
    override fun close() = destroy()
}

data class UserReceipt(val eventId: String, val timestamp: ULong?)

interface TypingNotificationsListener { fun call(typingUserIds: List<String>) }

data class EventEncryptionInfo(val senderId: String, val senderDeviceId: String?)

data class RoomMessageLikeEvent(
    val eventType: MessageLikeEventType,
    val eventId: String,
    val sender: String,
    val timestamp: ULong,
    val contentJson: String,
    val encryptionInfo: EventEncryptionInfo?,
)

interface RoomMessageLikeEventsListener { fun call(event: RoomMessageLikeEvent) }

class Room internal constructor(internal val client: Client, private val roomId: String) : Disposable, AutoCloseable {
    private val server get() = client.server
    private val me get() = client.userId

    /** Reads the room's state under the server lock. */
    internal fun <T> read(block: (RoomState) -> T): T = server.locked { block(server.room(roomId)) }

    /** Changes the room's state under the server lock and tells the subscriptions; fails while the server is out of reach. */
    private fun <T> write(block: (RoomState) -> T): T = server.locked { client.reach(); block(server.room(roomId)).also { server.changed() } }

    fun id() = roomId
    fun ownUserId() = me
    fun membership(): Membership = read { it.members[me]?.membership ?: Membership.LEFT }
    fun isDirect(): Boolean = read { it.direct }
    fun rawName(): String? = read { it.name }
    /**
     * This stub always returns null, while the SDK returns the room's avatar URL when the room has
     * one.
     */
    fun avatarUrl(): String? = null
    fun encryptionState() = read { if (it.encrypted) EncryptionState.ENCRYPTED else EncryptionState.NOT_ENCRYPTED }
    /**
     * This stub reads the same local state as encryptionState, while the SDK asks the homeserver
     * for the room's current encryption state.
     */
    suspend fun latestEncryptionState() = encryptionState()
    fun joinedMembersCount(): ULong = read { r -> r.members.values.count { it.membership == Membership.JOINED }.toULong() }
    fun activeMembersCount(): ULong = read { r -> r.members.values.count { it.membership in RoomState.ACTIVE }.toULong() }
    fun activeHumanMemberIds(): List<String> = read { r -> r.members.values.filter { it.membership in RoomState.ACTIVE }.map { it.userId } }
    suspend fun roomInfo() = read { RoomInfo(it.id, it.direct, it.joinRule, it.history) }
    suspend fun memberAvatarUrl(userId: String): String? = read { r -> r.members[userId]?.let { server.accounts[userId]?.avatarUrl } }

    /** Up to five other members, joined or invited first, else those who left. */
    fun heroes(): List<RoomHero> = read { r ->
        r.others(me, Membership.JOINED, Membership.INVITED).ifEmpty { r.others(me, Membership.LEFT) }
            .take(5).map { RoomHero(it.userId, it.name, null) }
    }

    /** The room name, else the names of its heroes, as Matrix clients compute it. */
    fun displayName(): String? {
        read { it.name }?.let { return it }
        val names = heroes().map { it.displayName ?: it.userId }
        return when (names.size) {
            0 -> "Empty Room"
            1 -> names[0]
            2 -> "${names[0]} and ${names[1]}"
            else -> "${names[0]}, ${names[1]} and ${names.size - 2} others"
        }
    }

    /**
     * Each member is built with a null avatar URL here, while the SDK fills it in from the
     * member's state event.
     */
    internal fun member(r: RoomState, m: Mem) = RoomMember(
        m.userId, m.name, null,
        when (m.membership) {
            Membership.INVITED -> MembershipState.Invite
            Membership.JOINED -> MembershipState.Join
            Membership.LEFT -> MembershipState.Leave
        },
        r.ambiguous(m.userId), PowerLevel.Value(r.level(m.userId)),
        m.userId in server.account(me).ignored,
    )

    suspend fun inviter(): RoomMember? = read { r ->
        val mine = r.members[me]?.takeIf { it.membership == Membership.INVITED } ?: return@read null
        val inviter = mine.inviter?.let { r.members[it] } ?: return@read null
        member(r, inviter)
    }

    suspend fun members() = RoomMembersIterator(read { r -> r.members.values.map { member(r, it) } })

    suspend fun getPowerLevels() = read { r ->
        val own = if (r.joined(me)) r.level(me) else Long.MIN_VALUE
        RoomPowerLevels(own >= (r.levels.invite ?: 0), own >= (r.levels.kick ?: 50))
    }

    suspend fun join() = write { r ->
        val m = r.members[me]
        if (m?.membership != Membership.INVITED) StandInHomeserver.fail("M_FORBIDDEN: not invited to $roomId")
        r.move(me, Membership.JOINED, server.account(me).displayName)
    }

    suspend fun leave() = write { r ->
        if (r.members[me]?.membership !in RoomState.ACTIVE) StandInHomeserver.fail("M_FORBIDDEN: not in $roomId")
        r.move(me, Membership.LEFT, null)
    }

    suspend fun inviteUserById(userId: String) = write { r ->
        if (!r.joined(me) || r.level(me) < (r.levels.invite ?: 0)) StandInHomeserver.fail("M_FORBIDDEN: $me may not invite")
        val target = server.account(userId)
        if (r.members[userId]?.membership in RoomState.ACTIVE) {
            StandInHomeserver.fail("M_FORBIDDEN: $userId is already in the room")
        }
        r.move(userId, Membership.INVITED, target.displayName, me)
    }

    /**
     * The reason is dropped here, while the SDK sends it with the kick.
     */
    suspend fun kickUser(userId: String, reason: String?) = write { r ->
        val target = r.members[userId]
        if (!r.joined(me) || r.level(me) < (r.levels.kick ?: 50) || r.level(userId) >= r.level(me) ||
            target?.membership !in RoomState.ACTIVE
        ) StandInHomeserver.fail("M_FORBIDDEN: $me may not remove $userId")
        r.move(userId, Membership.LEFT, null)
    }

    /** Applies the changes only if the own user may send power levels and outranks each change. */
    suspend fun updatePowerLevelsForUsers(updates: List<UserPowerLevelUpdate>) = write { r ->
        val own = r.level(me)
        val needed = (r.levels.events["m.room.power_levels"] ?: r.levels.stateDefault ?: 50).toLong()
        if (!r.joined(me) || own < needed) StandInHomeserver.fail("M_FORBIDDEN: $me may not change power levels")
        updates.forEach {
            if (it.powerLevel > own || (it.userId != me && r.level(it.userId) >= own)) {
                StandInHomeserver.fail("M_FORBIDDEN: $me may not set ${it.userId} to ${it.powerLevel}")
            }
        }
        updates.forEach { r.users[it.userId] = it.powerLevel }
    }

    suspend fun typingNotice(isTyping: Boolean) = write { r ->
        if (!r.joined(me)) StandInHomeserver.fail("M_FORBIDDEN: not in $roomId")
        if (isTyping) {
            r.typing[me] = System.currentTimeMillis() + TYPING_MS
            server.later(TYPING_MS + 50)
        } else r.typing.remove(me)
    }

    /** Calls the listener with the other members typing, each time that list changes. */
    fun subscribeToTypingNotifications(listener: TypingNotificationsListener): TaskHandle {
        val user = me
        var last = emptyList<String>()
        return server.subscribe(object : Sub(client) {
            override fun refresh() {
                val now = read { r ->
                    val ignored = server.account(user).ignored
                    val time = System.currentTimeMillis()
                    r.typing.filter { (who, until) -> who != user && until > time && r.joined(who) && who !in ignored }.keys.sorted()
                }
                if (now != last) { last = now; listener.call(now) }
            }
        })
    }

    /**
     * This stub ignores the thread argument and gives null for every receipt type other than READ,
     * while the SDK looks up the stored receipt of the requested type and thread.
     */
    suspend fun loadUserReceipt(receiptType: ReceiptType, thread: ReceiptThread, userId: String): UserReceipt? = read { r ->
        if (receiptType != ReceiptType.READ) return@read null
        r.receipts[userId]?.let { (index, time) -> UserReceipt(r.events[index].id, time.toULong()) }
    }

    fun isSendQueueEnabled() = server.locked { client.queueEnabled(roomId) }

    fun enableSendQueue(enable: Boolean) {
        server.locked { if (enable) client.queueOff -= roomId else client.queueOff += roomId }
        if (enable) client.kick(roomId)
    }

    /** Sends an event of any type with the given JSON content. */
    suspend fun sendRaw(eventType: String, content: String) = write { r ->
        if (!r.joined(me)) StandInHomeserver.fail("M_FORBIDDEN: not in $roomId")
        r.events += Ev(server.newEventId(), EvKind.CUSTOM, eventType, me, System.currentTimeMillis(), raw = content)
    }

    /** Calls the listener with every later event of that type the own user may see. */
    fun subscribeToMessageLikeEvents(eventType: MessageLikeEventType, listener: RoomMessageLikeEventsListener): TaskHandle {
        val user = me
        var seen = read { it.events.size }
        return server.subscribe(object : Sub(client) {
            override fun refresh() {
                val fresh = read { r ->
                    val ignored = server.account(user).ignored
                    (seen until r.events.size).filter { i ->
                        val e = r.events[i]
                        e.kind == EvKind.CUSTOM && e.type == eventType.type && r.visible(user, i) && e.sender !in ignored
                    }.map { i ->
                        val e = r.events[i]
                        RoomMessageLikeEvent(
                            eventType, e.id, e.sender, e.ts.toULong(), e.raw.orEmpty(),
                            if (r.encrypted) EventEncryptionInfo(e.sender, null) else null,
                        )
                    }.also { seen = r.events.size }
                }
                fresh.forEach(listener::call)
            }
        })
    }

    suspend fun timeline() = Timeline(this)

    suspend fun latestEvent(): LatestEventValue = server.locked {
        val r = server.room(roomId)
        client.echoes.lastOrNull { it.roomId == roomId }?.let { echo ->
            return@locked LatestEventValue.Local(echo.created.toULong(), me, itemContent(r, echo.content, echo.replyTo, false, false))
        }
        val ignored = server.account(me).ignored
        val index = r.events.indices.lastOrNull { i ->
            r.events[i].kind == EvKind.MESSAGE && r.visible(me, i) && r.events[i].sender !in ignored
        } ?: return@locked LatestEventValue.None
        val e = r.events[index]
        LatestEventValue.Remote(e.ts.toULong(), e.sender, e.sender == me, profile(r, e.sender), content(r, e, true))
    }

    internal fun profile(r: RoomState, user: String): ProfileDetails =
        r.members[user]?.let { ProfileDetails.Ready(it.name, r.ambiguous(user)) } ?: ProfileDetails.Unavailable

    /** A message event's content as the timeline shows it: latest edit, redaction, reply. */
    internal fun content(r: RoomState, e: Ev, withReply: Boolean): TimelineItemContent {
        if (e.redacted) return TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Redacted, null))
        val edit = r.events.lastOrNull { it.kind == EvKind.EDIT && it.relates == e.id && it.sender == e.sender && !it.redacted }
        return itemContent(r, edit?.msg ?: e.msg!!, e.replyTo.takeIf { withReply }, edit != null, true)
    }

    internal fun itemContent(r: RoomState, type: MessageType, replyTo: String?, edited: Boolean, withReply: Boolean): TimelineItemContent {
        val reply = replyTo?.takeIf { withReply }?.let { id ->
            val index = r.events.indexOfFirst { it.id == id && it.kind == EvKind.MESSAGE }
            InReplyToDetails(
                id,
                if (index < 0 || !r.visible(me, index)) EmbeddedEventDetails.Unavailable
                else EmbeddedEventDetails.Ready(content(r, r.events[index], false)),
            )
        }
        return TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Message(MessageContent(type, type.body(), edited)), reply))
    }

    /**
     * destroy frees nothing here, while in the SDK it releases the underlying native object.
     */
    override fun destroy() = Unit
    override fun close() = destroy()

    private companion object {
        const val TYPING_MS = 30_000L
    }
}
