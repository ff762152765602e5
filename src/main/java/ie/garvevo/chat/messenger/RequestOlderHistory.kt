/*
 * Makes one delayed check after a conversation opens. The shared requestedHistory flag goes to
 * requestHistory, so a history request already made is never repeated.
 */
package ie.garvevo.chat.messenger

import android.widget.Button

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Waits briefly, then requests older history if the conversation is still open,
 * none has been requested yet and fewer than ten rows are loaded.
 */
internal suspend fun requestOlderHistory(
    activity: MessengerActivity,
    opened: PrivateRoom,
    requestedHistory: Ref.BooleanRef,
    rows: Ref.ObjectRef<List<Message>>,
    older: Button,
) {
    delay(500)
    // The identity check skips rooms opened since the delay began.
    if (activity.conversation === opened && !requestedHistory.element && rows.element.size < 10) {
        requestHistory(activity, opened, older, requestedHistory)
    }
}
