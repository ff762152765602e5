/*
 * Groups mutable sync bookkeeping: string-keyed stall and attempt maps, handles to recovery and
 * listener tasks, and a coroutine mutex guarding pending sends.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.matrix.rustcomponents.sdk.TaskHandle

    class SyncState {
        val stalled = mutableMapOf<String, Long>()
        val attempts = mutableMapOf<String, Int>()
        var syncRecovery: Job? = null
        var syncObserver: TaskHandle? = null
        var queueListener: TaskHandle? = null

        val pendingSends = Mutex()
    }
