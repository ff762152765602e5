/*
 * Holds the Chats tab's bookkeeping: the current panel and its refresh job, per-room check times,
 * online-until times and peer photo URLs, the last acknowledged preview timestamp per room, rooms
 * with an acknowledgement pending, and a semaphore capping concurrent acknowledgements at two.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

internal class InboxState {
    var inboxRooms: InboxPanel? = null
    var inboxRefresh: Job? = null
    val checkedAt: MutableMap<String, Long> = mutableMapOf()
    val onlineUntil: MutableMap<String, Long> = mutableMapOf()
    val peerPhotos: MutableMap<String, String> = mutableMapOf()
    val previewSeen: MutableMap<String, ULong> = mutableMapOf()
    val previewPending: MutableSet<String> = mutableSetOf()
    val previewSlots = Semaphore(2)
}
