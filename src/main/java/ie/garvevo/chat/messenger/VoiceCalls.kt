/*
 * Runs at most one encrypted one-to-one audio call at a time, exchanging offers, answers, renewals
 * and teardown messages as custom events in joined, encrypted two-member rooms. watch polls the
 * rooms every 2.5 s to keep one event subscription per eligible room, and receive filters each
 * event into either a new ringing Call or a step of the active one. dial and the Accept button
 * pass through permission and then begin, which fetches relay settings, takes audio focus and
 * sends a local description from an AudioLink whose state changes feed changed. Once connected,
 * supervise polls every 4 s to report duration, watch relay age and detect stalled audio, and
 * recover/negotiate swaps in a fresh link without dropping the call. Every path ends in finish,
 * the single teardown that clears current, so each asynchronous step rechecks current === c before
 * acting. attach, detach and foreground tie the call screen to whichever activity is visible.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.UUID
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomMessageLikeEvent
import org.matrix.rustcomponents.sdk.RoomMessageLikeEventsListener
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.use
import org.webrtc.PeerConnection.PeerConnectionState
import uniffi.matrix_sdk_base.EncryptionState
import uniffi.ruma_events.messageLikeEventTypeFromString

/** Encrypted one-to-one audio calls, signalled through custom Matrix room events. */
class VoiceCalls(
    private val host: Context,
    private val client: Client,
    internal val identity: IdentityApi,
    internal val scope: CoroutineScope,
    private val blocked: (String) -> Boolean,
) {
    /**
     * TYPE is the event type used both to subscribe to and to send call messages; MIC is the
     * request code sent with the microphone permission request.
     */
    companion object {
        private const val TYPE = "ie.garvevo.safechat.call.v1"
        const val MIC = 663
    }

    /**
     * Mutable state of one call; a non-null offer marks it as incoming and holds the caller's
     * session description.
     */
    class Call(
        val id: String,
        val room: String,
        val peer: String,
        val name: String,
        val offer: String?,
    ) {
        val incoming get() = offer != null
        var stage = if (offer != null) "Incoming audio call" else "Preparing call…"
        /**
         * Outgoing calls start authorized; an incoming call becomes authorized only after the room
         * and identity checks pass, and until then ringing() is false and no screen is shown.
         */
        var authorized = offer == null
        var accepted = false
        var answered = false
        var connected = false
        var muted = false
        var speaker = false
        var interrupted = false
        /**
         * Starting at -30 lets the first report at 0 s pass the 28 s throttle, since 0 - (-30) =
         * 30.
         */
        var lastReport = -30L
        var link: AudioLink? = null
        var timer: Job? = null
        var disconnect: Job? = null
        var job: Job? = null
        var tone: Ringtone? = null
        var dialog: Dialog? = null
        /**
         * Elapsed-realtime moment of the first CONNECTED state; it is the Chronometer base and the
         * origin for reported seconds.
         */
        var established = 0L
        var cpu: PowerManager.WakeLock? = null
        /**
         * -1 can never equal a real byte count, so the first audio sample always counts as
         * progress.
         */
        var lastBytes = -1L
        var stalled = 0
        var network: Network? = null
        /**
         * revision is the newest renegotiation number this side has started or accepted;
         * liveRevision is the one whose link is actually carrying audio.
         */
        var revision = 0
        var liveRevision = 0
        var answerRequested = false
        var reply: CompletableDeferred<String>? = null
        var recovery: Job? = null
        /**
         * When the relay settings for the current link were fetched; supervise measures relay age
         * from here.
         */
        var issued = 0L
        /**
         * Set once a local description is about to be signalled; it gates acceptance of an answer
         * and decides whether finish tells an outgoing call's peer.
         */
        var sent = false
        /**
         * Ringing window of 45 s from creation; for incoming calls receive moves it earlier by the
         * offer's age.
         */
        var deadline = SystemClock.elapsedRealtime() + 45000
        var focus: AudioFocusRequest? = null
        /**
         * Audio mode saved in begin and restored by finish.
         */
        var previousMode = AudioManager.MODE_NORMAL
    }

    /**
     * Shared by begin, speaker and finish to route and release call audio.
     */
    private val audio = host.getSystemService(AudioManager::class.java)
    private val service = Intent(host, AudioCallService::class.java)
    /**
     * Insertion-ordered ids of offers already handled, capped at 128, so a replayed offer does not
     * ring twice.
     */
    private val recent = linkedSetOf<String>()
    /**
     * Room id to event subscription; a room's presence here also gates dialling.
     */
    private val listeners = mutableMapOf<String, TaskHandle>()
    private var screen: MessengerActivity? = null
    private var media: ChatMedia? = null
    internal var current: Call? = null
    /**
     * Action waiting on the microphone permission result; while set, dial refuses to start another
     * call.
     */
    private var pendingPermission: (() -> Unit)? = null
    private var disposed = false
    private var foreground = false
    /**
     * Becomes true after the first room poll that completes without error.
     */
    private var ready = false

    private val network = host.getSystemService(ConnectivityManager::class.java)
    /**
     * Default-network callback registered in watch and removed in destroy.
     */
    private val observer = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(available: Network) {
            scope.launch {
                // A connected call moving to another network renegotiates its media path.
                val call = current ?: return@launch
                // Only a call whose network was recorded by supervise and that now sees a
                // different network triggers recovery.
                if (call.connected && call.network != null && call.network != available) {
                    call.network = available
                    recover(call, "network")
                }
            }
        }
    }

    /**
     * render and avatar loading draw on the activity and player stored here.
     */
    fun attach(activity: MessengerActivity, player: ChatMedia) {
        screen = activity
        media = player
    }

    /**
     * A stale activity is ignored; the call keeps running with its dialog dismissed, and
     * foreground(true) later redraws it because dialog is null.
     */
    fun detach(activity: MessengerActivity) {
        if (screen !== activity) return
        foreground = false
        pendingPermission = null
        current?.dialog?.dismiss()
        current?.dialog = null
        screen = null
        media = null
    }

    /** Marks a ringing incoming call to be answered once the screen comes to the foreground. */
    fun markAnswer(): Boolean {
        // Returns false when there is no call or it is not ringing, so the caller can tell whether
        // an answer was queued.
        val call = current ?: return false
        if (!ringing()) return false
        call.answerRequested = true
        return true
    }
    fun busy() = current != null
    /**
     * Ringing means incoming, authorized and not yet accepted.
     */
    fun ringing() = current?.let { it.incoming && it.authorized && !it.accepted } == true
    /**
     * Finishing while unaccepted makes finish send "reject" rather than "end".
     */
    fun decline() { if (ringing()) current?.let { finish(it, "Declined") } }

    /**
     * Tracks visibility and moves the call between the on-screen dialog and the background alert.
     */
    fun foreground(value: Boolean) {
        foreground = value
        val call = current ?: return
        // Restores the screen for an authorized call whose dialog was dropped by detach.
        if (value && call.authorized && call.dialog == null) render(call)
        // An answer queued by markAnswer starts here, once an activity exists to ask for the
        // microphone permission.
        if (value && call.answerRequested && ringing()) {
            call.answerRequested = false
            permission { begin(call) }
        }
        // Leaving the foreground while ringing swaps the in-app ringtone for the background alert
        // with the remaining ring time, at least 1 ms; this is skipped while a permission request
        // is outstanding.
        if (!value && ringing() && pendingPermission == null && call.tone != null) {
            call.tone?.stop(); call.tone = null
            CallAlerts.incoming(host, (call.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
        }
    }

    /**
     * Starts the connectivity observer and a polling loop that runs until destroy sets disposed.
     */
    fun watch() {
        network.registerDefaultNetworkCallback(observer)
        foreground = false
        scope.launch {
        while (!disposed) {
            // Room handles from each pass are closed in the finally block whether the pass
            // succeeds or fails.
            val all = client.rooms()
            try {
                // Only joined, encrypted rooms with exactly two joined members can carry calls.
                val rooms = all.filter {
                    it.membership() == Membership.JOINED &&
                        it.encryptionState() == EncryptionState.ENCRYPTED &&
                        it.joinedMembersCount() == 2.toULong()
                }
                val active = rooms.map(Room::id).toHashSet()
                // Subscriptions for rooms that stopped being eligible are cancelled and closed.
                listeners.keys.minus(active).forEach { listeners.remove(it)?.run { cancel(); close() } }
                rooms.forEach { room ->
                    val id = room.id()
                    // Each eligible room is subscribed once; listener callbacks hop onto scope
                    // before reaching receive.
                    if (id !in listeners) listeners[id] = room.subscribeToMessageLikeEvents(
                        messageLikeEventTypeFromString(TYPE),
                        object : RoomMessageLikeEventsListener {
                            override fun call(event: RoomMessageLikeEvent) {
                                scope.launch { receive(id, event) }
                            }
                        },
                    )
                }
                // An active call ends silently when its peer becomes blocked or its room drops out
                // of the eligible set.
                current?.let { call ->
                    if (blocked(call.peer) || call.room !in active) finish(call, "Call ended", notify = false)
                }
                ready = true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            } finally {
                all.forEach { it.close() }
            }
            delay(2500)
        }
        }
    }

    /** Calls are only allowed in a joined, encrypted one-to-one room that the peer belongs to. */
    private suspend fun allowed(room: String, peer: String): Boolean {
        if (blocked(peer)) return false
        return client.getRoom(room)?.use {
            it.membership() == Membership.JOINED &&
                it.joinedMembersCount() == 2.toULong() &&
                it.latestEncryptionState() == EncryptionState.ENCRYPTED &&
                it.heroes().any { member -> member.userId == peer }
        } == true
    }

    /**
     * Filters one incoming call event and either creates a ringing call or advances the active
     * call with the same id.
     */
    internal fun receive(room: String, event: RoomMessageLikeEvent) {
        // Every call event, including those dropped below, is passed to
        // BackgroundNotifications.markCall first.
        BackgroundNotifications.markCall(event.eventId)
        // Own echoes, events after destroy and events from blocked senders are dropped.
        if (disposed || event.sender == client.session().userId || blocked(event.sender)) return
        // The encryption info's sender must match the event sender, and content over 40,000
        // characters is dropped before parsing.
        if (event.encryptionInfo?.senderId != event.sender || event.contentJson.length > 40_000) return
        val json = runCatching { JSONObject(event.contentJson) }.getOrNull() ?: return
        val id = json.optString("id")
        val kind = json.optString("kind")
        // The id must be 36 characters of lowercase hex and dashes, the shape of the UUID dial
        // generates, and the event must be addressed to this user.
        if (!id.matches(Regex("[a-f0-9-]{36}")) || json.optString("to") != client.session().userId) return
        val age = System.currentTimeMillis() - event.timestamp.toLong()
        // Events from up to 15 s in the future to 45 s in the past are handled; for example a 50 s
        // old offer is ignored.
        if (age in -15_000L..45_000L) {
            val active = current
            if (kind == "offer") {
                // A repeated offer id is dropped; past 128 entries the oldest id is evicted.
                if (!recent.add(id)) return
                if (recent.size > 128) recent.remove(recent.first())
                val sdp = json.optString("sdp")
                if (!AudioLink.validSdp(sdp)) return
                val name = client.getRoom(room)?.use { it.displayName() ?: "Fonvi" } ?: "Fonvi"
                val candidate = Call(id, room, event.sender, name, sdp)
                // With a call already active, the new caller gets "busy" and the current call is
                // untouched.
                if (active != null) {
                    scope.launch { runCatching { signal(candidate, "busy") } }
                    return
                }
                // The ring window shrinks by the offer's age, so an offer 10 s old rings for 35 s;
                // negative ages clamp to 0.
                candidate.deadline -= (System.currentTimeMillis() - event.timestamp.toLong()).coerceAtLeast(0)
                // The candidate becomes current before authorization finishes, so a second offer
                // arriving meanwhile is answered "busy"; its 45 s CPU hold is released in finish.
                current = candidate; CallCheck.stop(host); candidate.cpu = CallCheck.hold(host, 45_000); timeout(candidate)
                // Room eligibility and identity approval are both checked before the user is
                // alerted.
                candidate.job = scope.launch {
                    try {
                        check(allowed(room, candidate.peer))
                        val authorized = withContext(Dispatchers.IO) {
                            identity.canChatWith(candidate.peer)
                        }
                        // The call may have been finished or replaced while identity ran on IO, so
                        // current is rechecked.
                        if (authorized && current === candidate && !blocked(candidate.peer)) {
                            candidate.authorized = true
                            media?.stop()
                            // Ring on screen only when the user can see it; otherwise post the call alert.
                            if (foreground &&
                                host.getSystemService(PowerManager::class.java).isInteractive &&
                                !host.getSystemService(KeyguardManager::class.java).isKeyguardLocked
                            ) {
                                render(candidate)
                                candidate.tone = CallAlerts.play(host)
                            } else {
                                CallAlerts.incoming(
                                    host, (candidate.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1),
                                )
                            }
                        } else {
                            finish(candidate, "Unavailable", notify = false)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        finish(candidate, "Call unavailable", notify = false)
                    }
                }
                return
            }
            // Non-offer events must match the active call's id, sender and room.
            val call = active?.takeIf { it.id == id && it.peer == event.sender && it.room == room } ?: return
            when (kind) {
                "answer" -> {
                    // Only the caller accepts an answer, only after sending its offer, and only
                    // once.
                    if (call.incoming || !call.sent || call.answered) return
                    val answer = json.optString("sdp")
                    if (!AudioLink.validSdp(answer)) return
                    call.answered = true
                    call.stage = "Connecting…"
                    render(call)
                    call.job = scope.launch {
                        try {
                            // Failure to apply the answer ends the call with an error notice.
                            checkNotNull(call.link).remote(answer, false)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            finish(call, "Could not connect the audio call.")
                        }
                    }
                }
                "reject" -> if (!call.connected) finish(call, "Call declined", notify = false)
                "end" -> finish(call, "Call ended", notify = false)
                "busy" -> if (!call.connected) finish(call, "Contact is busy", notify = false)
                "renew", "refresh", "renewed" -> renewalSignal(call, kind, json)
            }
        }
    }

    /**
     * Re-verifies the room before every send and throws if it no longer qualifies or cannot be
     * found.
     */
    internal suspend fun signal(c: Call, kind: String, sdp: String? = null, revision: Int = 0) {
        check(allowed(c.room, c.peer))
        // org.json's put drops the key when sdp is null, so non-description messages carry no sdp
        // field.
        JSONObject().put("id", c.id).put("kind", kind).put("revision", revision)
            .put("to", c.peer).put("sdp", sdp).let { content ->
                checkNotNull(client.getRoom(c.room)).use { it.sendRaw(TYPE, content.toString()) }
            }
    }

    /**
     * True once rooms have synced and this room has a live subscription.
     */
    fun readyToCall(room: String) = ready && room in listeners
    /**
     * Starts an outgoing call unless one is active or a permission request is pending.
     */
    fun dial(room: String, peer: String, name: String) {
        if (current != null || pendingPermission != null) return
        if (!ready || room !in listeners) {
            note("Wait for the encrypted conversation to sync.")
            return
        }
        permission {
            // The permission result may arrive after another call started, so current is
            // rechecked.
            if (current != null) return@permission
            // A random UUID id matches the id pattern receive enforces on the other side.
            val c = Call(UUID.randomUUID().toString(), room, peer, name, null)
            current = c; timeout(c); begin(c)
        }
    }

    /**
     * Runs the action now if the microphone permission is held, otherwise stores it for granted; a
     * newer request replaces an older stored action.
     */
    private fun permission(action: () -> Unit) {
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingPermission = action
            screen?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC)
        }
    }

    /**
     * Clears the stored action before running it so it runs at most once.
     */
    fun granted(ok: Boolean) {
        val action = pendingPermission
        pendingPermission = null
        if (ok) action?.invoke()
        else note("Microphone permission is required for calls.")
    }

    /**
     * Ends the call at its deadline unless media connected; changed cancels this timer on connect.
     */
    private fun timeout(c: Call) {
        c.timer = scope.launch {
            delay((c.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
            if (!c.connected) finish(c, if (c.incoming) "Missed call" else "No answer")
        }
    }

    private fun note(text: String) = Toast.makeText(host, text, Toast.LENGTH_SHORT).show()

    /**
     * Sets up media for an outgoing call or an accepted incoming one; the accepted flag makes
     * repeat calls a no-op.
     */
    private fun begin(c: Call) {
        if (current !== c || c.accepted) return
        c.accepted = true
        c.tone?.stop(); CallAlerts.cancel(host)
        media?.stop()
        c.stage = if (c.incoming) "Connecting…" else "Preparing call…"
        render(c)
        c.job = scope.launch {
            try {
                check(allowed(c.room, c.peer))
                // Relay settings come from identity on IO, and current is rechecked after because
                // the call may have ended meanwhile.
                val config = withContext(Dispatchers.IO) { identity.live("turn", c.peer, c.room) }
                check(current === c && !blocked(c.peer))
                // Relay age for supervise starts now.
                c.issued = SystemClock.elapsedRealtime()
                host.startForegroundService(service)
                c.previousMode = audio.mode
                // Transient voice focus; losing it, transient or permanent, ends the call.
                c.focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener { change ->
                        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS) {
                            scope.launch { finish(c, "Call interrupted") }
                        }
                    }
                    .build()
                // A refused focus request throws into the generic failure path below.
                check(audio.requestAudioFocus(checkNotNull(c.focus)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                // Only the link of the latest attempt may report state changes.
                var live = 0
                var attempt = 0
                while (true) {
                    attempt += 1
                    val round = attempt
                    live = round
                    lateinit var link: AudioLink
                    link = AudioLink(host, config, round == 2) { state ->
                        scope.launch { if (live == round && c.link === link) changed(c, state) }
                    }
                    c.link = link
                    // An incoming call applies the caller's offer before creating its answer.
                    c.offer?.let { link.remote(it, true) }
                    val local = try {
                        link.local(!c.incoming)
                    } catch (relay: NoRelay) {
                        if (attempt >= 3) throw relay
                        live = 0
                        c.link = null
                        link.close()
                        delay(attempt * 1200L)
                        continue
                    }
                    // Marked before sending, so a call that fails during sending still notifies
                    // the peer from finish.
                    c.sent = true
                    signal(c, if (c.incoming) "answer" else "offer", local)
                    break
                }
                // The stage switches to calling only if no answer has already arrived.
                if (current === c && !c.incoming && !c.answered) {
                    c.stage = "Calling…"
                    render(c)
                }
            } catch (error: TimeoutCancellationException) {
                finish(c, "Relay timed out")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                finish(
                    c,
                    when (error) {
                        is IdentityFailure -> "Calls are unavailable for this conversation."
                        is NoRelay -> "Audio relay unavailable. Try again."
                        else -> "Could not connect the audio call."
                    },
                )
            }
        }
    }

    /**
     * Reacts to link state only for the current call, and only for the link allowed to report.
     */
    internal fun changed(c: Call, state: PeerConnectionState) {
        if (current !== c) return
        when (state) {
            PeerConnectionState.CONNECTED -> {
                // Any CONNECTED cancels a pending disconnect grace; repeats after the first only
                // do that.
                c.disconnect?.cancel()
                if (c.connected) return
                c.connected = true
                // The new link starts sending according to the current mute setting.
                c.link?.transmit(!c.muted)
                // The ring timeout is cancelled, and supervise reuses timer for its polling loop.
                c.timer?.cancel(); c.established = SystemClock.elapsedRealtime()
                render(c); supervise(c)
            }
            PeerConnectionState.DISCONNECTED -> {
                // DISCONNECTED gets a 5 s grace; a connected call then tries recovery, an
                // unconnected one ends.
                c.disconnect?.cancel(); c.disconnect = scope.launch {
                    delay(5000)
                    if (c.connected) interrupted(c) else finish(c, "Connection lost")
                }
            }
            PeerConnectionState.FAILED, PeerConnectionState.CLOSED -> {
                if (c.connected) interrupted(c) else finish(c, "Connection lost")
            }
            else -> Unit
        }
    }

    /**
     * Starts renegotiation for a connected call unless a recovery job is already running.
     */
    internal fun recover(c: Call, reason: String) {
        if (current !== c || !c.connected || c.recovery?.isActive == true) return
        c.recovery = scope.launch {
            // The callee asks the caller to renegotiate; the caller sends a fresh offer.
            if (c.incoming) {
                runCatching { signal(c, "refresh", revision = c.liveRevision) }
                return@launch
            }
            // The caller numbers the new attempt and drives it.
            c.revision += 1
            if (!negotiate(c, c.revision, null)) {
                // After a failed attempt the call stays up for 18 s before ending; the recovery
                // job stays active that long, so no second recovery starts.
                delay(18_000)
                finish(c, "Connection lost")
            }
        }
    }

    /**
     * Handles renegotiation messages, only while connected.
     */
    private fun renewalSignal(c: Call, kind: String, json: JSONObject) {
        if (!c.connected) return
        // A missing revision defaults to -1 and, like anything outside 0 to 1,000,000, is dropped.
        val revision = json.optInt("revision", -1); if (revision !in 0..1_000_000) return
        when (kind) {
            "renew" -> {
                // The callee accepts only a strictly newer renew, so with revision 2 a renew of 3
                // proceeds and a replayed 2 is ignored; any running recovery, including a pending
                // 18 s finish, is cancelled.
                if (!c.incoming || revision <= c.revision) return
                val offer = json.optString("sdp"); if (!AudioLink.validSdp(offer)) return
                c.revision = revision; c.recovery?.cancel()
                c.recovery = scope.launch {
                    if (!negotiate(c, revision, offer)) {
                        delay(18_000)
                        finish(c, "Connection lost")
                    }
                }
            }
            "renewed" -> {
                // The caller takes an answer only for the revision it is waiting on, completing
                // the reply negotiate awaits.
                if (c.incoming || revision != c.revision) return
                val answer = json.optString("sdp"); if (!AudioLink.validSdp(answer)) return
                c.reply?.complete(answer)
            }
            "refresh" -> if (!c.incoming && revision == c.liveRevision) {
                if (SystemClock.elapsedRealtime() - c.established <= 1500) return
                recover(c, "peer")
            }
        }
    }

    /** Builds a replacement link for [revision] and swaps it in once it connects. */
    internal suspend fun negotiate(c: Call, revision: Int, offer: String?): Boolean {
        // Holds the not-yet-adopted link so finally can close it if the swap never happens.
        var link: AudioLink? = null
        val reply = CompletableDeferred<String>(); val settled = CompletableDeferred<Boolean>()
        c.reply = reply
        return try {
            withTimeout(17_500) {
                val config = withContext(Dispatchers.IO) { identity.live("turn", c.peer, c.room) }
                check(current === c && !blocked(c.peer) && allowed(c.room, c.peer))
                val started = SystemClock.elapsedRealtime()
                lateinit var next: AudioLink
                // The first CONNECTED, FAILED or CLOSED settles the attempt; state reaches changed
                // only after this link has become the call's link.
                next = AudioLink(host, config) { state ->
                    scope.launch {
                        when (state) {
                            PeerConnectionState.CONNECTED -> settled.complete(true)
                            PeerConnectionState.FAILED, PeerConnectionState.CLOSED -> settled.complete(false)
                            else -> Unit
                        }
                        if (c.link === next) changed(c, state)
                    }
                }
                link = next
                // The callee applies the caller's offer first; the caller creates the offer
                // itself.
                if (offer != null) next.remote(offer, true)
                val local = next.local(offer == null)
                // The caller sends "renew" and the callee "renewed", both tagged with the
                // revision.
                signal(c, if (offer == null) "renew" else "renewed", local, revision)
                // The caller waits for the callee's matching "renewed" answer via reply.
                if (offer == null) next.remote(reply.await(), false)
                // A newer revision accepted meanwhile fails this check, so the older attempt is
                // discarded.
                check(settled.await() && current === c && c.revision == revision)
                // The swap closes the old link only after the new one is adopted, and clearing
                // link keeps finally from closing the adopted link.
                val previous = c.link
                c.link = next
                link = null
                c.liveRevision = revision
                // Relay age and stall detection restart for the new link.
                c.issued = started
                c.stalled = 0
                c.lastBytes = -1L
                c.disconnect?.cancel()
                previous?.close()
                next.transmit(!c.muted)
                c.interrupted = false
                render(c)
                true
            }
        } catch (_: Exception) { coroutineContext.ensureActive(); false }
        finally { if (c.reply === reply) c.reply = null; link?.close() }
    }

    /**
     * Only the caller reports connected duration, throttled to one report per 28 s unless final;
     * with lastReport 30, a tick at 57 s is skipped and one at 58 s reports.
     */
    private fun report(c: Call, final: Boolean = false) {
        if (c.incoming || !c.connected) return
        val seconds = (SystemClock.elapsedRealtime() - c.established) / 1000
        if (!final && seconds - c.lastReport < 28) return
        c.lastReport = seconds
        scope.launch(Dispatchers.IO) {
            // Reporting runs on IO and its failures are ignored.
            runCatching { identity.reportCall(c.peer, c.room, c.id, seconds, final) }
        }
    }

    /**
     * Polls a connected call every 4 s for reporting, relay expiry and stalled audio.
     */
    private fun supervise(c: Call) {
        report(c)
        // The network recorded here is what the connectivity observer compares against.
        c.network = network.activeNetwork
        c.timer = scope.launch {
            if (current !== c) return@launch
            delay(4000)
            while (true) {
                val link = c.link ?: return@launch
                report(c)
                val age = SystemClock.elapsedRealtime() - c.issued
                // After 590 s on one relay grant the call ends.
                if (age >= 590_000) {
                    finish(c, "Audio relay access expired")
                    return@launch
                }
                // Renewal starts at 480 s for the caller and 510 s for the callee, so the caller
                // normally leads; a callee's recover only sends a refresh.
                if (age >= if (c.incoming) 510_000L else 480_000L) recover(c, "expiry")
                link.verifyAudio { bytes ->
                    scope.launch {
                        // Received byte count that stops growing means the audio has stalled.
                        if (current !== c || c.link !== link) return@launch
                        // Two consecutive samples with an unchanged received byte count mark the
                        // call interrupted; a changed count resets the counter.
                        if (bytes == c.lastBytes) {
                            c.stalled += 1
                            if (c.stalled >= 2) interrupted(c)
                        } else {
                            c.lastBytes = bytes
                            c.stalled = 0
                        }
                    }
                }
                // Stops polling once the call is no longer current.
                if (current !== c) return@launch
                delay(4000)
            }
        }
    }

    /**
     * Shows the reconnecting notice once and asks for recovery, which ignores repeats while one is
     * running.
     */
    internal fun interrupted(c: Call) {
        if (!c.interrupted) { c.interrupted = true; render(c) }
        recover(c, "loss")
    }

    /**
     * The single teardown; the current check makes repeat calls a no-op.
     */
    internal fun finish(c: Call, text: String, notify: Boolean = true) {
        if (current !== c) return
        CallCheck.release(c.cpu)
        // The final report runs while connected is still true so it is not skipped.
        report(c, final = true)
        current = null; pendingPermission = null
        // finish has no suspension point, so cancelling the job that is itself running finish does
        // not interrupt the teardown.
        c.timer?.cancel(); c.disconnect?.cancel(); c.job?.cancel(); c.recovery?.cancel()
        c.tone?.stop(); CallAlerts.cancel(host); c.dialog?.dismiss(); c.link?.close(); c.link = null
        // Focus exists only if begin got that far; speaker routing and audio mode are restored
        // before focus is released.
        c.focus?.let { speaker(false); audio.mode = c.previousMode; audio.abandonAudioFocusRequest(it) }
        host.stopService(service)
        // The peer is told only if it knows of the call: "reject" for an unaccepted incoming call,
        // otherwise "end", within 6 s and with failures ignored.
        if (notify && (c.incoming || c.sent)) scope.launch {
            runCatching {
                withTimeout(6000) { signal(c, if (c.incoming && !c.accepted) "reject" else "end") }
            }
        }
        // No notice is shown after destroy.
        if (!disposed) note(text)
    }

    /**
     * Returns whether routing changed; on API 31 and later it selects the built-in speaker as the
     * communication device and returns false when none is listed.
     */
    private fun speaker(enable: Boolean): Boolean {
        if (Build.VERSION.SDK_INT >= 31) {
            if (!enable) { audio.clearCommunicationDevice(); return true }
            val device = audio.availableCommunicationDevices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } ?: return false
            return audio.setCommunicationDevice(device)
        }
        @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = enable }
        return true
    }

    /**
     * disposed is set first so finish shows no notice, receive drops events and the watch loop
     * exits after its current delay.
     */
    fun destroy() {
        disposed = true
        network.unregisterNetworkCallback(observer)
        current?.let { finish(it, "", notify = false) }
        listeners.values.forEach { it.cancel(); it.close() }
        listeners.clear()
    }

    /** Shows the call screen over the attached activity. */
    private fun render(c: Call) {
        val activity = screen ?: return
        if (current !== c || activity.isFinishing || activity.isDestroyed) return
        val palette = Palette.forContext(activity)
        val dark = Palette(true, palette.style)
        val light = Palette(false, palette.style)
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(activity, 18), dp(activity, 28), dp(activity, 18), dp(activity, 28))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(dark.pale, dark.canvas),
            )
        }
        label(activity, panel, "FONVI   /   ENCRYPTED CALL", 12f, dark.accent)
        val avatar = FrameLayout(activity).apply {
            background = shape(activity, light.accent, 64); clipToOutline = true
        }
        avatar.addView(TextView(activity).apply {
            text = c.name.take(1).uppercase(); gravity = Gravity.CENTER
            textSize = 42f; setTextColor(Color.WHITE)
        }, FrameLayout.LayoutParams(-1, -1))
        panel.addView(avatar, LinearLayout.LayoutParams(dp(activity, 112), dp(activity, 112)).apply {
            topMargin = dp(activity, 26); bottomMargin = dp(activity, 12)
        })
        val photo = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        avatar.addView(photo, FrameLayout.LayoutParams(-1, -1))
        // The avatar URL lookup is handed to the media player, opening and closing the room inside
        // the lambda.
        media?.avatar(photo) {
            client.getRoom(c.room)?.use { it.memberAvatarUrl(c.peer) }
        }
        label(activity, panel, c.name, 26f).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        // Chronometer and established both use elapsed realtime, so the timer shows time since
        // connect.
        if (c.connected) {
            val timer = Chronometer(activity).apply {
                base = c.established; textSize = 22f; gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }
            timer.start(); panel.addView(timer)
        } else label(activity, panel, c.stage, 18f)
        label(
            activity, panel, if (c.interrupted) "Reconnecting…" else "Audio only  ·  Private relay",
            13f, dark.muted,
        )
        val controls = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        panel.addView(controls, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 34) })
        if (c.incoming && !c.accepted) {
            control(activity, panel, controls, "Decline", 0xffac3349.toInt()) { finish(c, "Declined") }
            // Accepting goes through the permission gate before media starts.
            control(activity, panel, controls, "Accept", light.accent) { permission { begin(c) } }
        } else {
            if (c.connected) {
                // Mute toggles transmission and relabels its button in place without redrawing.
                control(activity, panel, controls, if (c.muted) "Unmute" else "Mute", dark.warm) {
                    c.muted = !c.muted; c.link?.transmit(!c.muted)
                    it.text = if (c.muted) "Unmute" else "Mute"
                }
                control(
                    activity, panel, controls, if (c.speaker) "Speaker on" else "Speaker",
                    dark.warm,
                ) {
                    // The speaker state flips only when routing actually succeeded.
                    if (speaker(!c.speaker)) {
                        c.speaker = !c.speaker
                        it.text = if (c.speaker) "Speaker on" else "Speaker"
                    } else note("Speaker unavailable")
                }
            }
            // End call is added to the panel itself, so it spans the full width below the row.
            control(activity, panel, panel, "End call", 0xffac3349.toInt()) { finish(c, "Call ended") }
        }
        c.dialog?.dismiss()
        val dialog = Dialog(activity, android.R.style.Theme_Material_NoActionBar)
        // The dialog cannot be cancelled, keeps the screen on and uses FLAG_SECURE to block
        // screenshots.
        dialog.setCancelable(false)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SECURE)
        dialog.setContentView(ScrollView(activity).apply {
            isFillViewport = true
            addView(panel)
        })
        dialog.show()
        c.dialog = dialog
    }

    /**
     * Converts dp to pixels by density, truncating; at density 2.75, 18 dp gives 49 px.
     */
    private fun dp(a: MessengerActivity, value: Int) = (value * a.resources.displayMetrics.density).toInt()
    private fun shape(a: MessengerActivity, color: Int, radius: Int) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(a, radius).toFloat() }
    private fun label(a: MessengerActivity, p: LinearLayout, text: String, sp: Float, color: Int = Color.WHITE) =
        TextView(a).also { v ->
            v.text = text; v.textSize = sp; v.gravity = Gravity.CENTER; v.setTextColor(color)
            v.setPadding(0, dp(a, 8), 0, dp(a, 8)); p.addView(v)
        }
    private fun control(
        a: MessengerActivity, panel: LinearLayout, row: LinearLayout,
        text: String, color: Int, action: (Button) -> Unit,
    ) {
        Button(a).also { b ->
            b.text = text; b.isAllCaps = false; b.textSize = 15f; b.setTextColor(Color.WHITE)
            b.background = shape(a, color, 28); b.setOnClickListener { action(b) }
        }.let {
            // A button placed directly in the panel fills its width; one in a row shares the width
            // equally by weight.
            row.addView(it, LinearLayout.LayoutParams(
                if (row === panel) -1 else 0, dp(a, 54), if (row === panel) 0f else 1f,
            ).apply { setMargins(dp(a, 4), dp(a, 6), dp(a, 4), dp(a, 6)) })
        }
    }
}
