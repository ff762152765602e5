/*
 * Wraps the shared stop routine as a no-argument function, carrying the same job, timestamp, lock
 * and room that typing notices use.
 */
package ie.garvevo.chat.messenger

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

internal class StopTyping(
    private val expiry: Ref.ObjectRef<Job?>,
    private val lastNotice: Ref.LongRef,
    private val activity: MessengerActivity,
    private val notices: Mutex,
    private val opened: PrivateRoom
) : () -> Unit {
    override fun invoke() {
        stop(expiry, lastNotice, activity, notices, opened)
    }
}
