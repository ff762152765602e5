/*
 * Holds blocking bookkeeping: the lock that serialises block changes, the elapsed-realtime times
 * of the next server check and of the next mirror retry (0 means none pending), whether the
 * Blocked users screen is showing, and the ignored-users subscription. Setting a new subscription
 * cancels and closes the one it replaces.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.sync.Mutex
import org.matrix.rustcomponents.sdk.TaskHandle

class BlockState {
    val blockLock = Mutex()
    var nextBlockCheck = 0L
    var retryMirror = 0L
    var showingBlocks = false
    private var listener: TaskHandle? = null
    val blockListener: TaskHandle? get() = listener

    fun setBlockListener(handle: TaskHandle) {
        val previous = listener
        listener = handle
        previous?.cancel()
        previous?.close()
    }
}
