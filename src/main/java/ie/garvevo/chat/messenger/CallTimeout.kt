/*
 * Ends the call as unanswered once its deadline passes, if it is still current and not connected.
 */
package ie.garvevo.chat.messenger

import android.os.SystemClock
import kotlinx.coroutines.delay

class CallTimeout(
    private val call: VoiceCalls.Call,
    private val calls: VoiceCalls,
) {
    suspend fun run() {
        // A deadline already in the past still gets a 1 ms delay.
        delay((call.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
        if (calls.current === call && !call.connected) {
            calls.finish(call, "No answer")
        }
    }
}
