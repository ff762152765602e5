/*
 * Stand-in for a Matrix homeserver, kept in this JVM for the Matrix client SDK stand-in (the
 * served matrix-rust-sdk carries only Android native libraries and no homeserver is served).
 * StandInHomeservers.at(url) gives the one server for a homeserver URL; every Client built for
 * that URL talks to it. It holds accounts and access tokens, rooms with their state (name, direct
 * flag, encryption, join rule, history visibility, power levels, members), the events of each
 * room, read receipts, typing, ignored users, the media store and key backups. One lock guards it
 * all. Whenever something changes, every live subscription is scheduled on its client's callback
 * thread, where it recomputes its view and tells its listener what differs. While
 * StandInHomeservers.deviceOnline is false, the device's own clients cannot reach it (see Client).
 */
package org.matrix.rustcomponents.sdk

import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object StandInHomeservers {
    private val servers = HashMap<String, StandInHomeserver>()

    /** The server of that URL (a trailing slash is ignored), created on first use. */
    fun at(url: String): StandInHomeserver = synchronized(servers) {
        val key = url.removeSuffix("/")
        servers.getOrPut(key) { StandInHomeserver(key) }
    }

    /**
     * False while the device has no network (standin.device.DeviceNetwork sets it): the device's
     * clients reach no server then, other people's clients still do.
     */
    @Volatile var deviceOnline = true
        set(value) {
            field = value
            synchronized(servers) { servers.values.toList() }.forEach { it.deviceNetwork(value) }
        }
}

class StandInHomeserver internal constructor(internal val url: String) {
    val serverName: String = requireNotNull(URI(url).host) { "No host in $url" }

    internal val lock = Any()
    internal val accounts = HashMap<String, Account>()
    internal val tokens = HashMap<String, Pair<String, String>>()
    internal val rooms = LinkedHashMap<String, RoomState>()
    internal val media = HashMap<String, Pair<ByteArray, String>>()
    private val subs = LinkedHashSet<Sub>()
    private val timer by lazy {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "homeserver-timer").apply { isDaemon = true } }
    }

    /** Creates an account; the user id is "@localpart:serverName". */
    fun register(localpart: String, password: String, displayName: String?): String = locked {
        require(localpart.matches(Regex("[a-z0-9._=/-]+"))) { "Invalid localpart: $localpart" }
        val userId = "@$localpart:$serverName"
        check(userId !in accounts) { "M_USER_IN_USE: $userId" }
        accounts[userId] = Account(userId, password, displayName ?: localpart)
        userId
    }

    /** A new access token and device for that user, as a login would give. */
    fun openSession(userId: String): Session = locked {
        check(userId in accounts) { "Unknown user $userId" }
        val token = "syt_" + random(32)
        val device = random(10).uppercase()
        tokens[token] = userId to device
        Session(token, null, userId, device, url, null, SlidingSyncVersion.NATIVE)
    }

    /** Sets the profile name and the member name in every room the user is in, as servers do. */
    fun setDisplayName(userId: String, name: String) = locked {
        account(userId).displayName = name
        rooms.values.forEach { room -> room.members[userId]?.name = name }
        changed()
    }

    /** Stores [image] in the media store as the user's profile photo, as another client would, and returns its URL. */
    fun setAvatar(userId: String, image: ByteArray, mimeType: String): String = locked {
        newMediaUrl().also { media[it] = image to mimeType; account(userId).avatarUrl = it; changed() }
    }

    internal val syncs: MutableSet<SyncService> = java.util.Collections.newSetFromMap(java.util.WeakHashMap())

    /** The device lost its network (its clients' running syncs fail) or got it back (their listeners catch up). */
    internal fun deviceNetwork(online: Boolean) {
        if (online) locked { changed() } else locked { syncs.filter { it.client.onDevice } }.forEach { it.lost() }
    }

    internal fun <T> locked(block: () -> T): T = synchronized(lock, block)

    internal fun account(userId: String) = accounts[userId] ?: fail("M_NOT_FOUND: unknown user $userId")

    internal fun room(id: String) = rooms[id] ?: fail("M_NOT_FOUND: unknown room $id")

    /** Schedules every subscription to look again; called with the lock held after each change. */
    internal fun changed() = subs.forEach { it.schedule() }

    internal fun subscribe(sub: Sub): TaskHandle {
        locked { subs += sub }
        sub.schedule()
        return TaskHandle { sub.cancelled = true; locked { subs -= sub } }
    }

    internal fun unsubscribeAll(client: Client) = locked { subs.removeAll { it.client === client && run { it.cancelled = true; true } } }

    /** Runs changed() again after the delay, so that expiring state (typing) is seen. */
    internal fun later(millis: Long) {
        timer.schedule({ locked { changed() } }, millis, TimeUnit.MILLISECONDS)
    }

    internal fun newEventId() = "$" + random(43)
    internal fun newRoomId() = "!" + random(18) + ":" + serverName
    internal fun newMediaUrl() = "mxc://$serverName/" + random(24)

    internal companion object {
        private val rng = SecureRandom()
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        fun random(length: Int, alphabet: String = ALPHABET) = buildString { repeat(length) { append(alphabet[rng.nextInt(alphabet.length)]) } }
        fun fail(message: String): Nothing = throw ClientException.Generic(message)
    }
}

internal class Account(val userId: String, val password: String, var displayName: String?) {
    val ignored = mutableListOf<String>()
    var avatarUrl: String? = null
    var recoveryKey: String? = null
    /** Devices that hold the backup secrets (created the backup or recovered with its key). */
    val recoveredDevices = mutableSetOf<String>()
}

internal enum class EvKind { MESSAGE, EDIT, REACTION, CUSTOM }

/** One room event: messages carry msg; edits and reactions point at relates. */
internal class Ev(
    val id: String,
    val kind: EvKind,
    val type: String,
    val sender: String,
    val ts: Long,
    val txn: String? = null,
    val msg: MessageType? = null,
    val replyTo: String? = null,
    val relates: String? = null,
    val key: String? = null,
    val raw: String? = null,
) {
    var redacted = false
}

/** A member's state; events in [from, until) are visible to them while they are or were joined. */
internal class Mem(val userId: String, var membership: Membership, var name: String?, var inviter: String?) {
    var from = Int.MAX_VALUE
    var until = Int.MAX_VALUE
}

internal class RoomState(
    val id: String,
    var name: String?,
    val direct: Boolean,
    val encrypted: Boolean,
    val joinRule: JoinRule,
    val history: RoomHistoryVisibility,
    val levels: PowerLevels,
) {
    val users = HashMap(levels.users.mapValues { it.value.toLong() })
    val members = LinkedHashMap<String, Mem>()
    val events = ArrayList<Ev>()
    /** User to (index of the event read, time of the receipt). */
    val receipts = HashMap<String, Pair<Int, Long>>()
    /** User to the time their typing notice expires. */
    val typing = HashMap<String, Long>()

    fun level(user: String): Long = users[user] ?: (levels.usersDefault ?: 0).toLong()
    fun joined(user: String) = members[user]?.membership == Membership.JOINED
    fun others(user: String, vararg states: Membership) = members.values.filter { it.userId != user && it.membership in states }

    /** Whether [user] may see the event at [index]. */
    fun visible(user: String, index: Int): Boolean {
        val m = members[user] ?: return false
        return m.membership != Membership.INVITED && index >= m.from && index < m.until
    }

    fun ambiguous(user: String): Boolean {
        val name = members[user]?.name ?: return false
        return members.values.count { it.name == name && it.membership in ACTIVE } > 1
    }

    /** Changes a membership, keeping the visible range in step with the history visibility. */
    fun move(user: String, to: Membership, name: String?, inviter: String? = null) {
        val m = members.getOrPut(user) { Mem(user, to, name, inviter) }
        val was = m.membership
        m.membership = to
        if (name != null) m.name = name
        if (inviter != null) m.inviter = inviter
        val now = events.size
        when (to) {
            Membership.INVITED -> { m.until = Int.MAX_VALUE; m.from = if (history == RoomHistoryVisibility.Invited) now else m.from }
            Membership.JOINED -> {
                m.until = Int.MAX_VALUE
                m.from = when (history) {
                    RoomHistoryVisibility.Shared -> 0
                    RoomHistoryVisibility.Invited -> if (was == Membership.INVITED) minOf(m.from, now) else now
                    RoomHistoryVisibility.Joined -> now
                }
            }
            else -> if (was == Membership.JOINED) m.until = now
        }
    }

    companion object {
        val ACTIVE = setOf(Membership.JOINED, Membership.INVITED)
    }
}

/**
 * A listener registration; refresh runs on its client's callback thread, one at a time, and while
 * the client cannot reach the server offline runs instead.
 */
internal abstract class Sub(val client: Client) {
    private val pending = AtomicBoolean()
    @Volatile var cancelled = false

    fun schedule() {
        if (!cancelled && pending.compareAndSet(false, true)) client.post {
            pending.set(false)
            if (!cancelled) if (client.reachable) refresh() else offline()
        }
    }

    abstract fun refresh()

    /** Nothing comes from the server while it cannot be reached; the next refresh catches up. */
    open fun offline() = Unit
}
