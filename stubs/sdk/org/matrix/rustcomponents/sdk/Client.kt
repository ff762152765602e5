/*
 * Stand-in for the Matrix client SDK's Client (org.matrix.rustcomponents.sdk, matrix-rust-sdk FFI
 * bindings), with its builder, session, sync service, task handles and media files. A Client
 * talks to the in-process StandInHomeserver of its homeserver URL. Listener callbacks reach the
 * app on a background thread of the client, in order, never inside the caller's own call; sends
 * go through a per-client send queue on another thread. A Client built with a store is the app's
 * own, on the device (the app keeps its store in its files); one without, as the start's people
 * and the tests' other devices build, is on another machine. While the device is offline
 * (StandInHomeservers.deviceOnline false) the device's clients fail every request as to an
 * unreachable server, their syncs fail and their listeners hear nothing from the server; back
 * online, the listeners catch up.
 */
package org.matrix.rustcomponents.sdk

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

interface Disposable {
    fun destroy()
}

inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        try { this?.destroy() } catch (_: Throwable) { }
    }

sealed class ClientException(message: String) : Exception(message) {
    class Generic(val msg: String) : ClientException(msg)
}

enum class SlidingSyncVersion { NATIVE }

enum class SlidingSyncVersionBuilder { NATIVE }

data class Session(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String,
    val deviceId: String,
    val homeserverUrl: String,
    val oidcData: String?,
    val slidingSyncVersion: SlidingSyncVersion,
)

class TaskHandle internal constructor(private val onCancel: () -> Unit) : Disposable, AutoCloseable {
    @Volatile private var finished = false
    fun cancel() { if (!finished) { finished = true; onCancel() } }
    override fun destroy() = Unit
    override fun close() = destroy()
}

/** The store is kept in memory by the homeserver stand-in; only its directories are made. */
class SqliteStoreBuilder(internal val dataPath: String, internal val cachePath: String) {
    fun passphrase(passphrase: String?) = this
}

class ClientBuilder {
    private var url: String? = null
    private var store: SqliteStoreBuilder? = null
    fun homeserverUrl(url: String) = apply { this.url = url }
    fun sqliteStore(config: SqliteStoreBuilder) = apply { store = config }
    fun slidingSyncVersionBuilder(versionBuilder: SlidingSyncVersionBuilder) = this

    suspend fun build(): Client {
        val url = url ?: StandInHomeserver.fail("No homeserver URL")
        store?.let { File(it.dataPath).mkdirs(); File(it.cachePath).mkdirs() }
        return Client(StandInHomeservers.at(url), onDevice = store != null)
    }
}

interface IgnoredUsersListener { fun call(ignoredUserIds: List<String>) }
interface SendQueueRoomErrorListener { fun onError(roomId: String, error: ClientException) }

class Client internal constructor(internal val server: StandInHomeserver, internal val onDevice: Boolean) : Disposable, AutoCloseable {
    @Volatile private var current: Session? = null
    private val callbacks: ExecutorService = thread("events")
    private val sender: ExecutorService = thread("send-queue")
    /** Local echoes not yet on the server, oldest first (guarded by the server lock). */
    internal val echoes = ArrayList<Echo>()
    internal val queueOff = HashSet<String>()
    internal var allQueues = true
    internal var uploadProgress = false
    private val queueListeners = mutableListOf<SendQueueRoomErrorListener>()

    private fun thread(name: String) = Executors.newSingleThreadExecutor { Thread(it, "matrix-$name").apply { isDaemon = true } }

    internal val userId get() = session().userId

    internal val reachable get() = !onDevice || StandInHomeservers.deviceOnline

    /** Fails as a request to an unreachable server does, while the device is offline. */
    internal fun reach() {
        if (!reachable) StandInHomeserver.fail("Network: ${server.url} cannot be reached")
    }

    /** Runs a listener callback on this client's callback thread. */
    internal fun post(task: () -> Unit) {
        try { callbacks.execute(task) } catch (_: RejectedExecutionException) { }
    }

    fun session(): Session = current ?: StandInHomeserver.fail("M_UNKNOWN_TOKEN: not logged in")

    suspend fun login(username: String, password: String, initialDeviceName: String?, deviceId: String?) {
        reach()
        val user = if (username.startsWith("@")) username else "@$username:${server.serverName}"
        val account = server.locked { server.accounts[user] }
        if (account == null || account.password != password) StandInHomeserver.fail("M_FORBIDDEN: invalid username or password")
        current = server.openSession(user)
    }

    suspend fun restoreSession(session: Session) {
        val owner = server.locked { server.tokens[session.accessToken] }
        if (session.homeserverUrl.removeSuffix("/") != server.url || owner != session.userId to session.deviceId) {
            StandInHomeserver.fail("M_UNKNOWN_TOKEN: unrecognised access token")
        }
        current = session
    }

    fun syncService() = SyncServiceBuilder(this)

    fun enableSendQueueUploadProgress(enable: Boolean) = server.locked { uploadProgress = enable }

    suspend fun enableAllSendQueues(enable: Boolean) {
        val ids = server.locked { allQueues = enable; if (enable) queueOff.clear(); echoes.map { it.roomId }.toSet() }
        if (enable) ids.forEach(::kick)
    }

    fun subscribeToSendQueueStatus(listener: SendQueueRoomErrorListener): TaskHandle {
        server.locked { queueListeners += listener }
        return TaskHandle { server.locked { queueListeners -= listener } }
    }

    /** Every room this user has a membership in, joined, invited or left. */
    fun rooms(): List<Room> {
        val me = userId
        return server.locked { server.rooms.values.filter { me in it.members }.map { Room(this, it.id) } }
    }

    fun getRoom(roomId: String): Room? {
        val me = userId
        return server.locked { server.rooms[roomId]?.takeIf { me in it.members }?.let { Room(this, roomId) } }
    }

    suspend fun awaitRoomRemoteEcho(roomId: String): Room = getRoom(roomId) ?: StandInHomeserver.fail("M_NOT_FOUND: $roomId")

    suspend fun createRoom(request: CreateRoomParameters): String {
        reach()
        val me = userId
        return server.locked {
            request.invite.orEmpty().forEach { server.account(it) }
            val base = PowerLevels(0, 0, 50, 50, 50, 50, 50, null, mapOf(me to 100), emptyMap())
            val o = request.powerLevelContentOverride
            val levels = if (o == null) base else PowerLevels(
                o.usersDefault ?: base.usersDefault, o.eventsDefault ?: base.eventsDefault,
                o.stateDefault ?: base.stateDefault, o.ban ?: base.ban, o.kick ?: base.kick,
                o.redact ?: base.redact, o.invite ?: base.invite, o.notifications,
                base.users + o.users, base.events + o.events,
            )
            val room = RoomState(
                server.newRoomId(), request.name, request.isDirect, request.isEncrypted,
                JoinRule.Invite,
                request.historyVisibilityOverride ?: RoomHistoryVisibility.Shared, levels,
            )
            server.rooms[room.id] = room
            room.move(me, Membership.JOINED, server.account(me).displayName)
            request.invite.orEmpty().distinct().filter { it != me }.forEach { invitee ->
                room.move(invitee, Membership.INVITED, server.account(invitee).displayName, me)
            }
            server.changed()
            room.id
        }
    }

    fun subscribeToIgnoredUsers(listener: IgnoredUsersListener): TaskHandle {
        val me = userId
        var last = server.locked { server.account(me).ignored.toList() }
        return server.subscribe(object : Sub(this) {
            override fun refresh() {
                val now = server.locked { server.account(me).ignored.toList() }
                if (now != last) { last = now; listener.call(now) }
            }
        })
    }

    suspend fun ignoredUsers(): List<String> = server.locked { server.account(userId).ignored.toList() }

    suspend fun ignoreUser(userId: String) = server.locked {
        reach()
        val ignored = server.account(this.userId).ignored
        if (userId !in ignored) { ignored += userId; server.changed() }
    }

    suspend fun unignoreUser(userId: String) = server.locked {
        reach()
        if (server.account(this.userId).ignored.remove(userId)) server.changed()
    }

    suspend fun displayName(): String = server.locked { reach(); server.account(userId).displayName } ?: userId

    suspend fun setDisplayName(name: String) = reach().let { server.setDisplayName(userId, name) }

    /** Writes the media to a new file in tempDir; closing the handle deletes the file. */
    suspend fun getMediaFile(
        mediaSource: MediaSource,
        filename: String?,
        mimeType: String,
        useCache: Boolean,
        tempDir: String?,
    ): MediaFileHandle {
        session()
        // A file still in this client's send queue is read from there, as the SDK's media cache serves its local echo.
        val queued = server.locked { echoes.firstNotNullOfOrNull { it.upload?.takeIf { u -> u.url == mediaSource.url() }?.bytes } }
        if (queued == null) reach()
        val bytes = queued ?: server.locked { server.media[mediaSource.url()] }?.first
            ?: StandInHomeserver.fail("M_NOT_FOUND: no media at ${mediaSource.url()}")
        val dir = File(tempDir ?: System.getProperty("java.io.tmpdir")).apply { mkdirs() }
        val suffix = filename?.let { "-$it" } ?: ("." + mimeType.substringAfter('/').substringBefore(';'))
        val file = File.createTempFile("media", suffix, dir)
        file.writeBytes(bytes)
        return MediaFileHandle(file)
    }

    fun encryption() = Encryption(this)

    /** Queues a local echo and wakes the room's send queue. */
    internal fun enqueue(echo: Echo) {
        server.locked { echoes += echo; server.changed() }
        kick(echo.roomId)
    }

    internal fun queueEnabled(roomId: String) = allQueues && roomId !in queueOff

    internal fun kick(roomId: String) {
        try { sender.execute { drain(roomId) } } catch (_: RejectedExecutionException) { }
    }

    /**
     * Sends the room's waiting echoes in order; a send that is refused marks its echo failed. While
     * the device is offline the failure is recoverable: as the SDK does, the room's queue turns
     * off and the echo is sent again once the queue is enabled.
     */
    private fun drain(roomId: String) {
        while (true) {
            val echo = server.locked {
                if (!queueEnabled(roomId)) null
                else echoes.firstOrNull { it.roomId == roomId && (it.state is EventSendState.NotSentYet || (it.state as? EventSendState.SendingFailed)?.isRecoverable == true) }
            } ?: return
            val failure = try {
                reach()
                echo.upload?.let { upload(echo, it) }
                server.locked {
                    if (echo !in echoes) return@locked null
                    val room = server.room(roomId)
                    if (!room.joined(userId)) StandInHomeserver.fail("M_FORBIDDEN: $userId is not in the room")
                    val event = Ev(server.newEventId(), EvKind.MESSAGE, "m.room.message", userId, System.currentTimeMillis(), echo.txn, echo.content, echo.replyTo)
                    room.events += event
                    echoes -= echo
                    server.changed()
                    echo.done.complete(Unit)
                    null
                }
            } catch (error: ClientException) {
                error
            }
            if (failure != null) {
                val recoverable = !reachable
                val listeners = server.locked {
                    echo.state = EventSendState.SendingFailed(recoverable)
                    if (recoverable) queueOff += roomId
                    server.changed()
                    queueListeners.toList()
                }
                if (!recoverable) echo.done.completeExceptionally(failure)
                post { listeners.forEach { it.onError(roomId, failure) } }
            }
        }
    }

    /** Puts the echo's file in the media store, reporting progress in its send state. */
    private fun upload(echo: Echo, upload: Upload) {
        val size = upload.bytes.size.toULong()
        if (server.locked { uploadProgress }) for (step in 0..4) server.locked {
            echo.state = EventSendState.NotSentYet(MediaUploadProgress(AbstractProgress(size * step.toULong() / 4u, size)))
            server.changed()
        }
        server.locked { server.media[upload.url] = upload.bytes to upload.mime }
    }

    override fun destroy() {
        server.unsubscribeAll(this)
        callbacks.shutdown()
        sender.shutdown()
    }

    override fun close() = destroy()
}

class MediaSource internal constructor(private val url: String) : Disposable, AutoCloseable {
    fun url() = url
    fun toJson() = "{\"url\":\"$url\"}"
    override fun equals(other: Any?) = other is MediaSource && other.url == url
    override fun hashCode() = url.hashCode()
    override fun destroy() = Unit
    override fun close() = destroy()

    companion object {
        fun fromUrl(url: String) = MediaSource(url)
        fun fromJson(json: String) = MediaSource(
            Regex("\"url\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)?.replace("\\/", "/")
                ?: StandInHomeserver.fail("Invalid media source: $json"),
        )
    }
}

class MediaFileHandle internal constructor(private val file: File) : Disposable, AutoCloseable {
    fun path(): String = file.path
    override fun destroy() { file.delete() }
    override fun close() = destroy()
}

enum class SyncServiceState { IDLE, RUNNING, TERMINATED, ERROR }

interface SyncServiceStateObserver { fun onUpdate(state: SyncServiceState) }

class SyncServiceBuilder internal constructor(private val client: Client) {
    suspend fun finish() = SyncService(client)
}

/** The homeserver is in-process, so syncing is only a state the observers can follow; it errors while the server is unreachable. */
class SyncService internal constructor(internal val client: Client) : Disposable, AutoCloseable {
    private var state = SyncServiceState.IDLE
    private val observers = mutableListOf<SyncServiceStateObserver>()

    init { client.server.locked { client.server.syncs += this } }

    /** The device went offline: a running sync fails, as a failed sync request would. */
    internal fun lost() { if (synchronized(this) { state == SyncServiceState.RUNNING }) move(SyncServiceState.ERROR) }

    private fun move(to: SyncServiceState) {
        val targets = synchronized(this) {
            if (state == to) return
            state = to
            observers.toList()
        }
        client.post { targets.forEach { it.onUpdate(to) } }
    }

    fun state(listener: SyncServiceStateObserver): TaskHandle {
        synchronized(this) { observers += listener }
        return TaskHandle { synchronized(this) { observers -= listener } }
    }

    suspend fun start() { client.session(); move(if (client.reachable) SyncServiceState.RUNNING else SyncServiceState.ERROR) }
    suspend fun expireSessions() = Unit
    override fun destroy() = move(SyncServiceState.TERMINATED)
    override fun close() = destroy()
}
