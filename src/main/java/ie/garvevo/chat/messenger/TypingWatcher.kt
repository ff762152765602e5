/*
 * Turns edits in the message field into throttled typing notices and schedules an automatic stop,
 * with the shared refs keeping the last notice time and the pending stop job across calls.
 */
package ie.garvevo.chat.messenger

import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class TypingWatcher(
    private val activity: MessengerActivity,
    private val lastNotice: Ref.LongRef,
    private val expiry: Ref.ObjectRef<Job?>,
    private val notices: Mutex,
    private val opened: PrivateRoom
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(value: Editable?) {
        // Blank text or a paused screen ends typing at once instead of sending a notice.
        if (value.isNullOrBlank() || !activity.resumed) {
            stop(expiry, lastNotice, activity, notices, opened)
            return
        }
        // Typing notices are sent at most every 3 seconds; typing stops after 4 idle seconds.
        val now = SystemClock.elapsedRealtime()
        // A negative timestamp means no notice has been sent yet; edits at 10000 and 12000 ms send
        // one notice, and the next goes at 13000 or later.
        if (
            lastNotice.element < 0 ||
            now - lastNotice.element >= 3_000
        ) {
            lastNotice.element = now
            notice(activity, notices, opened, true)
        }
        // Cancelling the previous job restarts the four-second idle window.
        expiry.element?.cancel()
        expiry.element = activity.tasks.launch {
            DelayedStop(expiry, lastNotice, activity, notices, opened).run()
        }
    }
}
