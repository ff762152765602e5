/*
 * Message alerts for the times the messenger is not on screen. start holds the shared session of
 * CallRuntime (restored from the vault's saved session when no activity built it yet), so the
 * account's rooms and its calls keep being watched after the activity stops or goes away. Every
 * three seconds the watcher looks at each joined, encrypted room's latest event; one that is newer
 * than anything seen, comes from someone else who is not blocked and is a message is posted as the
 * room's notification (tag the room id, id 2) while no activity of the app is visible. Its tap
 * opens MessengerActivity with the room and the install's navigation key, which MessageNavigation
 * checks before routing. accept decides once per event whether it may alert, so the open room's
 * bell and the background notification never repeat each other, and call signalling events
 * reported by markCall never alert as messages.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.use
import uniffi.matrix_sdk_base.EncryptionState

internal object BackgroundNotifications {
    private const val CHANNEL = "messages"
    private const val NOTIFICATION_ID = 2
    private const val PREFS = "background_alerts"

    /**
     * The room the user is reading right now; set only while an activity is resumed. A plain
     * field, so it does not clash with setVisibleRoom on the JVM.
     */
    @JvmField @Volatile var visibleRoom: String? = null

    fun setVisibleRoom(roomId: String?) {
        visibleRoom = roomId
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** How the message bell plays, in the channel and in the open room alike. */
    private val chime = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private var watcher: Job? = null
    /**
     * Event ids already alerted (or read) in this process, oldest first, capped at 512.
     */
    private val accepted = linkedSetOf<String>()
    /**
     * Call signalling events; they never alert as messages.
     */
    private val calls = linkedSetOf<String>()
    /**
     * Activities of the app that are started; alerts are posted only while this is zero.
     */
    private var shown = 0
    private var tracked: Application? = null

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A random secret made once per install; only intents built here carry it.
     */
    fun navigationKey(context: Context): String = synchronized(this) {
        val prefs = prefs(context)
        prefs.getString("navigation_key", null) ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
            .also { prefs.edit().putString("navigation_key", it).apply() }
    }

    /**
     * Off until setup or the Settings tab turns alerts on.
     */
    fun enabled(context: Context) = prefs(context).getBoolean("enabled", false)

    /**
     * The user's own choice from Settings; turning alerts off stops the watcher and clears what
     * is posted.
     */
    fun enable(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("enabled", on).putBoolean("chosen", true).apply()
        if (on) {
            ensureChannel(context)
            start(context)
        } else {
            stop()
            runCatching { manager(context).activeNotifications }.getOrNull()
                ?.filter { it.id == NOTIFICATION_ID && it.tag != null }
                ?.forEach { manager(context).cancel(it.tag, NOTIFICATION_ID) }
        }
    }

    /**
     * Turns alerts on for call setup once the system lets the app post them, unless the user has
     * already chosen in Settings.
     */
    fun requestEnable(context: Context) {
        if (!permitted(context)) return
        ensureChannel(context)
        if (prefs(context).getBoolean("chosen", false)) return
        prefs(context).edit().putBoolean("enabled", true).apply()
    }

    /**
     * Whether the system lets the app post notifications (the runtime permission from Android 13).
     */
    fun permitted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return manager(context).areNotificationsEnabled()
    }

    fun ensureChannel(context: Context) {
        val manager = manager(context)
        if (manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New messages while Fonvi is in the background"
                setSound(bell(context), chime)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    /**
     * True the first time an event is offered, false for repeats, call events and an event the
     * room was already read up to.
     */
    fun accept(context: Context, roomId: String, eventId: String): Boolean = synchronized(this) {
        if (eventId in calls || eventId in accepted) return false
        val prefs = prefs(context)
        if (prefs.getString("event:$roomId", null) == eventId) return false
        remember(eventId)
        prefs.edit().putString("event:$roomId", eventId).apply()
        true
    }

    fun markCall(eventId: String) = synchronized(this) {
        calls += eventId
        if (calls.size > 256) calls.remove(calls.first())
    }

    private fun remember(eventId: String) {
        accepted += eventId
        if (accepted.size > 512) accepted.remove(accepted.first())
    }

    /**
     * The short bell for a message in the room on screen.
     */
    fun ring(context: Context) {
        runCatching {
            RingtoneManager.getRingtone(context, bell(context))?.apply {
                audioAttributes = chime
                play()
            }
        }
    }

    /**
     * The room was read up to eventId: its notification goes, and that event never alerts.
     */
    fun read(context: Context, roomId: String, eventId: String) {
        synchronized(this) {
            remember(eventId)
            prefs(context).edit().putString("event:$roomId", eventId).apply()
        }
        manager(context).cancel(roomId, NOTIFICATION_ID)
    }

    /**
     * Starts the watcher unless it runs already, alerts are off or not permitted, or no session is
     * saved. Safe to call on every resume.
     */
    fun start(context: Context) {
        val app = context.applicationContext
        track(context)
        if (watcher?.isActive == true) return
        if (!enabled(app) || !permitted(app)) return
        val session = runCatching { SessionVault(app).session() }.getOrNull() ?: return
        ensureChannel(app)
        watcher = scope.launch {
            try {
                var wait = 3_000L
                var live: CallRuntime.Live? = null
                while (live == null) {
                    try {
                        live = CallRuntime.acquire(this@BackgroundNotifications, app, session.homeserverUrl.removeSuffix("/")) {
                            restoreSession(session)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // The homeserver may be unreachable for now; try again later.
                        delay(wait)
                        wait = (wait * 2).coerceAtMost(60_000L)
                    }
                }
                val own = live.client.session().userId
                // Messages older than the last pass of an earlier run were seen then.
                val since = prefs(app).getLong("seen_at", System.currentTimeMillis())
                val newest = mutableMapOf<String, Long>()
                while (enabled(app) && permitted(app) &&
                    runCatching { SessionVault(app).session()?.userId }.getOrNull() == own
                ) {
                    try {
                        scan(app, live.client, own, since, newest)
                        prefs(app).edit().putLong("seen_at", System.currentTimeMillis()).apply()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // The next pass retries.
                    }
                    delay(3_000)
                }
            } finally {
                // Releasing an owner that never got the session is harmless.
                CallRuntime.release(this@BackgroundNotifications)
            }
        }
    }

    private fun stop() {
        watcher?.cancel()
        watcher = null
    }

    /**
     * One pass over the rooms; newest keeps each room's latest timestamp already handled.
     */
    private suspend fun scan(context: Context, client: Client, own: String, since: Long, newest: MutableMap<String, Long>) {
        val blocked = SessionVault(context).blocked(own)
        val rooms = client.rooms()
        try {
            for (room in rooms) {
                if (room.membership() != Membership.JOINED || room.encryptionState() != EncryptionState.ENCRYPTED) continue
                val id = room.id()
                val latest = room.latestEvent()
                val (sender, time) = latest.use { value ->
                    if (value !is LatestEventValue.Remote) null else value.sender to value.timestamp.toLong()
                } ?: continue
                if (time <= (newest[id] ?: since)) continue
                newest[id] = time
                // The room on screen rings in the conversation instead, and nothing is posted
                // while the app is visible.
                if (sender == own || sender in blocked || shown > 0 || visibleRoom == id) continue
                val (eventId, text) = room.timeline().use { timeline ->
                    val eventId = timeline.latestEventId() ?: return@use null
                    val item = timeline.getEventTimelineItemByEventId(eventId)
                    try {
                        if (item.sender != sender) return@use null
                        val message = (item.content as? TimelineItemContent.MsgLike)?.content ?: return@use null
                        val content = (message.kind as? MsgLikeKind.Message)?.content ?: return@use null
                        eventId to when (val kind = content.msgType) {
                            is MessageType.Text -> kind.content.body
                            is MessageType.Image -> "Photo"
                            is MessageType.Video -> "Video"
                            is MessageType.Audio -> "Voice message"
                            else -> "New message"
                        }
                    } finally {
                        item.destroy()
                    }
                } ?: continue
                if (!accept(context, id, eventId)) continue
                post(context, id, room.displayName() ?: "Fonvi", text)
            }
        } finally {
            rooms.forEach { it.close() }
        }
    }

    private fun post(context: Context, roomId: String, title: String, text: String) {
        val open = Intent(context, MessengerActivity::class.java)
            .putExtra("notificationRoom", roomId)
            .putExtra("navigationKey", navigationKey(context))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val tap = PendingIntent.getActivity(
            context, roomId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The lock screen shows only that a message came, not who sent it or what it says.
        val hidden = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_push_message)
            .setContentTitle("Fonvi")
            .setContentText("New message")
            .build()
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_push_message)
            .setContentTitle(title)
            .setContentText(text.take(200))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(hidden)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .build()
        runCatching { manager(context).notify(roomId, NOTIFICATION_ID, notification) }
    }

    /**
     * Counts started activities of the app. The caller may already be on screen when tracking
     * begins, so a resumed MessengerActivity is counted at once.
     */
    private fun track(context: Context) {
        val app = context.applicationContext as? Application ?: return
        if (tracked === app) return
        tracked = app
        shown = if ((context as? MessengerActivity)?.resumed == true) 1 else 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { if (tracked === app) shown += 1 }
            override fun onActivityStopped(activity: Activity) { if (tracked === app) shown = (shown - 1).coerceAtLeast(0) }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun bell(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.message_bell}")

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)
}
