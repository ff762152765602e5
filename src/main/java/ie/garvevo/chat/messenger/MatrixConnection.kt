/*
 * Connects the messenger activity to a Matrix homeserver and starts its background work. The
 * shared client, sync service and call handler come from CallRuntime and are stored on the
 * activity. The ignored-users subscription only resets blockState.nextBlockCheck, so the actual
 * block refresh happens in the polling loop. After calls, presence, inbox and pending navigation
 * are wired up, the function launches a display-name update and an endless polling loop on tasks.
 * Cancellation is always rethrown, and any other failure is dropped until the next try.
 */
package ie.garvevo.chat.messenger

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.IgnoredUsersListener

internal suspend fun MessengerActivity.connect(
    server: String,
    authenticate: suspend (Client) -> Unit,
) {
    // Trimming one trailing slash lets a server string with or without it pass the same check,
    // which throws IllegalStateException on any other homeserver.
    val homeserver = server.removeSuffix("/")
    check(homeserver == "https://homeserver.example")
    // Obtain the shared client, sync service and call handling from the runtime.
    val live = CallRuntime.acquire(this, applicationContext, homeserver, authenticate)
    val client = live.client
    sync = live.sync
    this.client = client
    // When the runtime gives no sync service, no sync monitoring is started.
    sync?.let { monitorSync(it) }
    monitorQueues(client)
    if (identity.hasCookie) {
        ContactSync.schedule(applicationContext)
        ContactSync.refresh(applicationContext)
    }
    // Seed the blocked set from the vault, then watch the server's ignored users list.
    blocked = vault.blocked(client.session().userId)
    blockState.setBlockListener(client.subscribeToIgnoredUsers(object : IgnoredUsersListener {
        override fun call(ignoredUserIds: List<String>) {
            tasks.launch {
                // Comparing as sets ignores order and duplicates, so a list [a, b, a] matches a
                // blocked set {a, b} and triggers no recheck.
                val fresh = ignoredUserIds.toSet()
                if (fresh != blocked) {
                    // The list differs from the known blocks: force a block check on the next cycle.
                    blockState.nextBlockCheck = 0L
                }
            }
        }
    }))
    try {
        refreshBlocks(client)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure here is retried by the polling loop below.
    }
    val calls = live.calls
    calls.attach(this, media)
    calls.foreground(resumed)
    voiceCalls = calls
    if (resumed) BackgroundNotifications.start(this)
    suggestCalls()
    startPresence()
    inbox(client)
    links.navigationReady = true
    routeNotification(client)
    routeLink()

    // Bring the Matrix display name in line with the account profile.
    if (identity.hasCookie) {
         tasks.launch {
             try {
                 val me = withContext(Dispatchers.IO) { identity.profileDetails() }
                 // Reading the name first avoids a server write when the names already match.
                 if (client.displayName() != me.name) {
                     client.setDisplayName(me.name)
                 }
             } catch (e: CancellationException) {
                 throw e
             } catch (_: Exception) {
             }
         }
     }

    // Every three seconds: refresh blocks when due, then direct chats, pending messages, inbox and group invites.
    tasks.launch {
        // This keeps only the server part of the user id, so "@a:b" becomes "b".
        val own = client.session().userId.substringAfter(':')
        while (true) {
            try {
                // The elapsed clock is never negative, so a nextBlockCheck of 0 makes this true on
                // the next cycle. A positive retryMirror adds a second deadline.
                if (SystemClock.elapsedRealtime() >= blockState.nextBlockCheck ||
                    (blockState.retryMirror > 0L &&
                        SystemClock.elapsedRealtime() >= blockState.retryMirror)
                ) refreshBlocks(client)
                receiveDirectChats(client, own)
                flushPendingMessages(client)
                inboxState.inboxRooms?.let { listRooms(it, client) }
                groupInvites?.let { groupInvitations(client, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The next cycle retries.
            }
            // The wait comes after the work, so each cycle takes three seconds plus the time the
            // work took.
            delay(3_000)
        }
    }

}
