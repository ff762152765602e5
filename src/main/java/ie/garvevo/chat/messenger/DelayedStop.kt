/*
 * Waits four seconds and then ends the typing state; TypingWatcher cancels and relaunches it on
 * every non-blank edit, so it fires only once input goes quiet.
 */
package ie.garvevo.chat.messenger

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

internal class DelayedStop(
    private val expiry: Ref.ObjectRef<Job?>,
    private val lastNotice: Ref.LongRef,
    private val activity: MessengerActivity,
    private val notices: Mutex,
    private val opened: PrivateRoom
) {
    suspend fun run() {
        delay(4_000)
        stop(expiry, lastNotice, activity, notices, opened)
    }
}
