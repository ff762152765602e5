/*
 * Runs the live-update loop for one opened conversation and reports its results through the Ref
 * holders, which the caller also reads and writes. The loop lasts only while activity.conversation
 * is still the same instance as opened, so switching or closing the conversation ends it. Network
 * calls run on Dispatchers.IO and any failure is swallowed round by round. Cancellation is always
 * rethrown so the coroutine can still stop.
 */
package ie.garvevo.chat.messenger

import android.text.format.DateUtils
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Keeps the open conversation live.
 *
 * It first looks up the peer's canonical direct room once, unless it is already
 * known. Then, every two seconds until another conversation is opened, it:
 * - marks the newest incoming message read,
 * - refreshes the peer's read receipt, presence and delivery state,
 * - updates the subtitle and the message ticks.
 */
internal suspend fun syncConversation(
    archived: Boolean,
    activity: MessengerActivity,
    peer: String,
    opened: PrivateRoom,
    rows: Ref.ObjectRef<List<Message>>,
    rendering: Ref.BooleanRef,
    lastRead: Ref.ObjectRef<String?>,
    roomId: String,
    read: Ref.ObjectRef<String?>,
    acknowledged: Ref.ObjectRef<String?>,
    presence: Ref.ObjectRef<String?>,
    delivered: Ref.ObjectRef<String?>,
    live: TextView,
    typing: Ref.BooleanRef,
    subtitle: String?,
    stamps: MutableList<TextView>,
    clock: SimpleDateFormat,
) {
    // The canonical direct room is looked up only while signed in and not yet known.
    if (!archived && activity.identity.hasCookie &&
        peer !in activity.directState.canonical
    ) {
        try {
            // If room_id is null nothing is stored, so the lookup is tried again the next time
            // this function runs.
            val loaded = withContext(Dispatchers.IO) {
                ReserveRequest(activity, peer, roomId).run()
            }
            if (!loaded.isNull("room_id")) {
                activity.directState.canonical[peer] = loaded.getString("room_id")
            }
        } catch (cancelled: CancellationException) {
            // This rethrow must come before the catch-all, or cancelling the coroutine would be
            // swallowed as an ordinary failure.
            throw cancelled
        } catch (_: Exception) {
            // The lookup is best-effort.
        }
    }
    while (activity.conversation === opened) {
        // Picks the newest incoming row that has an event id, skipping own and id-less rows; it is
        // null when there is none.
        val newestRenderedEventId = rows.element.lastOrNull { row -> !row.own && row.eventId != null }?.eventId
        try {
            // Only read while the list is visible, focused and scrolled to the bottom.
            if (activity.resumed && activity.hasWindowFocus()
                && !rendering.element
                && !activity.scroll.canScrollVertically(1)
                && newestRenderedEventId != null && newestRenderedEventId != lastRead.element
            ) {
                opened.read(newestRenderedEventId)
                // Recording the id stops later rounds from marking the same event read again.
                lastRead.element = newestRenderedEventId
                BackgroundNotifications.read(activity, roomId, newestRenderedEventId)
            }
            if (activity.resumed) {
                // A null receipt keeps the last known value instead of clearing the ticks.
                read.element = opened.receipt(peer) ?: read.element
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Read marking and receipts are best-effort; a failure skips both for this round.
        }
        // Presence is fetched while resumed, or once for each new incoming message.
        if (activity.identity.hasCookie &&
            (activity.resumed || newestRenderedEventId != null &&
                newestRenderedEventId != acknowledged.element)
        ) {
            try {
                val data = withContext(Dispatchers.IO) {
                    StatusRequest(activity, peer, roomId, newestRenderedEventId, archived, acknowledged).run()
                }
                // Stored only after a successful fetch, so while not resumed a failed fetch is
                // retried on the next round.
                acknowledged.element = newestRenderedEventId
                val age = data.optInt("age", -1)
                // age is in seconds. For example, 30 gives "Last seen just now", while 300 gives a
                // relative span for 300000 ms ago, rounded to minutes. A missing or negative age
                // gives an empty string, so the subtitle shows.
                presence.element = when {
                    age < 0 -> ""
                    age < 25 -> "Online"
                    age < 60 -> "Last seen just now"
                    else -> "Last seen ${DateUtils.getRelativeTimeSpanString(
                        System.currentTimeMillis() - age * 1_000L,
                        System.currentTimeMillis(), 60_000L)}"
                }
                if (!data.isNull("delivered")) delivered.element = data.getString("delivered")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Clearing presence on failure makes the subtitle show instead of a stale status.
                presence.element = ""
            }
        }
        // Checked again after the suspending calls, so this loop does not write to the views once
        // another conversation has been opened.
        if (activity.conversation !== opened) break
        // Typing takes priority over presence, and presence over the subtitle.
        live.text = when {
            typing.element -> "Typing…"
            presence.element.orEmpty().isNotEmpty() -> presence.element
            else -> subtitle
        }
        updateTicks(rows, read, peer, delivered, stamps, clock, activity)
        delay(2_000)
    }
}
