/*
 * Keeps Matrix delivery going for the messenger activity. A sync observer restarts the sync
 * service with exponential back-off after an error, offline or terminated state. A polling loop
 * re-enables room send queues that reported errors. A presence heartbeat runs while the activity
 * is resumed, and a flush sends the vault's offline backlog. Every job runs on `tasks` and keeps
 * its handle in `delivery` or `pulse`. Each loop ends once `sync`, `client` or `resumed` no longer
 * matches the value it started with.
 */
package ie.garvevo.chat.messenger

import android.net.ConnectivityManager
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.SendQueueRoomErrorListener
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.SyncServiceStateObserver
import uniffi.matrix_sdk_base.EncryptionState

/**
 * `lastRun` and `retryDelay` are captured by the observer and shared by every recovery job, so the
 * delay keeps growing across repeated failures until it is reset.
 */
internal fun MessengerActivity.monitorSync(service: SyncService) {
    var lastRun = 0L
    var retryDelay = 3_000L
    delivery.syncObserver = service.state(object : SyncServiceStateObserver {
        override fun onUpdate(state: SyncServiceState) {
            // Each state update is handled in its own coroutine on `tasks`, and only the state's
            // name is compared.
            tasks.launch {
                when (state.name) {
                    "RUNNING" -> {
                        lastRun = SystemClock.elapsedRealtime()
                        delivery.syncRecovery?.cancel()
                        delivery.syncRecovery = null
                    }

                    "ERROR", "OFFLINE", "TERMINATED" -> if (delivery.syncRecovery?.isActive != true) {
                        // Only one recovery job runs at a time: further failure states are ignored
                        // while it is active, and a RUNNING update cancels it.
                        delivery.syncRecovery = tasks.launch {
                            // Only reset the backoff after a minute of sustained health.
                            if (SystemClock.elapsedRealtime() - lastRun > 60_000L)
                                retryDelay = 3_000L
                            // The loop keeps calling start() until RUNNING cancels the job or
                            // `sync` is replaced by another service; offline ticks still wait and
                            // still double the delay.
                            while (sync === service) {
                                delay(retryDelay)
                                // Delays run 3 s, 6 s, 12 s, 24 s, 48 s and then stay at 60 s;
                                // because the doubling happens before the check below, 6 000 means
                                // this is the first attempt since a reset.
                                retryDelay =
                                    (retryDelay * 2).coerceAtMost(60_000L)
                                // Only retry `start()` while a network is available.
                                val online = getSystemService(ConnectivityManager::class.java)
                                    .activeNetwork != null
                                if (online) {
                                    try {
                                        // On the first retry after an error, expire the sessions
                                        // before starting again.
                                        if (state.name == "ERROR" && retryDelay == 6_000L) service.expireSessions()
                                        service.start()
                                    } catch (e: CancellationException) { throw e } catch (_: Exception) { }
                                }
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
    })
}

// Watch each room's send queue and retry failed sends on an exponential back-off.
// The back-off for a room resets once its queue is enabled again.
internal fun MessengerActivity.monitorQueues(connected: Client) {
    // Keep the subscription handle in `delivery`.
    delivery.queueListener = connected.subscribeToSendQueueStatus(object : SendQueueRoomErrorListener {
        override fun onError(roomId: String, error: ClientException) {
            // putIfAbsent keeps the first due time, so repeated errors never push a room's retry
            // later; the first check comes at least 3 s after the error.
            tasks.launch { delivery.stalled.putIfAbsent(roomId, SystemClock.elapsedRealtime() + 3_000L) }
        }
    })
    tasks.launch {
        val cm = getSystemService(ConnectivityManager::class.java)
        while (client === connected) {
            delay(1_500)
            // Poll the stalled rooms while online, walking a copy of the keys
            // since the map is changed during the walk.
            if (delivery.stalled.isEmpty() || cm.activeNetwork == null) continue
            for (id in delivery.stalled.keys.toList()) {
                val now = SystemClock.elapsedRealtime()
                val due = delivery.stalled[id] ?: continue
                if (now < due) continue
                val attempt = delivery.attempts[id] ?: 0
                // The per-room delay is 3 s shifted by the attempt count: 0 gives 3 s, 1 gives 6
                // s, 2 gives 12 s, 3 gives 24 s, and 4 or more gives 48 s.
                val shift = attempt.coerceAtMost(4)
                // The next due time is set before the try, so a throwing or skipped room still
                // waits a full interval.
                delivery.stalled[id] = SystemClock.elapsedRealtime() + (3_000L shl shift)
                try {
                    connected.getRoom(id)?.use { room ->
                        // An enabled queue means the room recovered; drop its back-off.
                        if (room.isSendQueueEnabled()) { delivery.stalled.remove(id); delivery.attempts.remove(id); return@use }
                        // Only retry joined, encrypted rooms with someone else in them, never towards a
                        // blocked peer, and not for direct rooms whose peer is unknown.
                        if (room.membership() != Membership.JOINED
                            || room.joinedMembersCount() <= 1uL
                            || room.latestEncryptionState() != EncryptionState.ENCRYPTED) return@use
                        val peer = directPeer(room)
                        // If the room has a known peer, it is skipped when that peer is blocked;
                        // if it has none, it is skipped only when it is marked direct, so group
                        // rooms go ahead.
                        if (if (peer != null) peer in blocked else room.isDirect()) return@use
                        // Attempts are counted only when a re-enable is actually tried.
                        delivery.attempts[id] = attempt + 1
                        // enableSendQueue blocks; run it on the IO dispatcher.
                        withContext(Dispatchers.IO) { room.enableSendQueue(true) }
                    }
                } catch (e: CancellationException) { throw e } catch (_: Exception) { }
            }
        }
    }
}

// Whether the presence pulse should be running: the activity is resumed,
// a client is held, and there is a cookie to send.
internal fun MessengerActivity.startPresence() {
    // The activity must be resumed, hold a client, and have a cookie for the heartbeat.
    if (!resumed || client == null || !identity.hasCookie) return
    // This keeps a single pulse running.
    if (pulse?.isActive == true) return
    // `resumed` may have changed before the coroutine starts, so check it again.
    pulse = tasks.launch {
        if (!resumed) return@launch
        while (true) {
            try {
                // Ticks are about 10 s plus the call's duration, and failures are swallowed.
                withContext(Dispatchers.IO) { identity.live("heartbeat") }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Try again next tick.
            }
            delay(10_000L)
            // Re-checked after each delay.
            if (!resumed) return@launch
        }
    }
}

// Drain each room's offline-send backlog from the vault, in order, once the
// room is joined, shared with someone else and encrypted. Runs under the
// pending-sends lock.
@Throws(ClientException::class)
internal suspend fun MessengerActivity.flushPendingMessages(connected: Client) = delivery.pendingSends.withLock {
    for (id in vault.pendingRoomIds()) {
        val room = connected.getRoom(id) ?: continue
        room.use {
            if (room.membership() != Membership.JOINED
                || room.joinedMembersCount() <= 1uL
                || room.latestEncryptionState() != EncryptionState.ENCRYPTED) return@use
            val peer = directPeer(room)
            // Hold the backlog for rooms without a peer or with a blocked one.
            if (peer == null || peer in blocked) return@use
            // A second getRoom handle is passed to PrivateRoom.open and closed along with it;
            // checkNotNull throws if the room has disappeared, which ends the whole flush.
            PrivateRoom.open(checkNotNull(connected.getRoom(id))).use { open ->
                var queue = vault.pendingMessages(id)
                while (queue.isNotEmpty()) {
                    // If send throws, the loop and the flush stop with that message still first in
                    // the saved queue, so the next flush retries it.
                    open.send(queue.first())
                    queue = queue.drop(1)
                    // Save the rest after each successful send so a failure
                    // mid-loop doesn't send a message twice.
                    vault.savePendingMessages(id, queue)
                }
            }
        }
    }
}
