/*
 * Deletes selected messages, either hiding them via the callback or sending a delete change per
 * message to the room, and reports partial progress when a step fails.
 */
package ie.garvevo.chat.messenger

import java.util.concurrent.CancellationException

internal class BatchDeleteAction(
    private val items: List<Message>, private val everyone: Boolean,
    private val hide: (List<Message>) -> Unit, private val activity: MessengerActivity,
    private val source: PrivateRoom, private val current: () -> List<Message>,
) {
    suspend fun run() {
        var done = 0
        try {
            check(batchActionsValid(activity, source, current, items))
            if (!everyone) {
                hide(items)
                return
            }
            // Deleting for everyone is only allowed for own messages in the still-open room.
            items.forEach {
                check(activity.conversation === source && it.own)
                source.change(it, "Delete", "")
                done++
            }
        } catch (failure: CancellationException) {
            // Cancellation propagates instead of producing a progress note.
            throw failure
        } catch (failure: Exception) {
            // done counts finished changes, so failing on the third of five reports 2 of 5.
            activity.batchActionsNote("Deleted $done of ${items.size}. Check the chat.")
        }
    }
}
