/*
 * Tries to recover a dropped voice call and, if recovery fails, ends it through VoiceCalls.finish
 * with a reason.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class CallRecovery(
    private val call: VoiceCalls.Call,
    private val calls: VoiceCalls,
) {
    suspend fun run() {
        // Incoming side asks the caller to refresh; outgoing side renegotiates itself.
        if (call.incoming) {
            repeat(3) {
                runCatching {
                    // Each refresh signal gets six seconds; a timeout or other failure is
                    // swallowed by runCatching, so the loop still waits and retries.
                    withTimeout(6000) {
                        calls.signal(call, "refresh", revision = call.liveRevision)
                    }
                }
                // The loop never exits early, so the call is finished after three rounds, about 63
                // seconds at most, unless this coroutine is cancelled first.
                delay(15000)
            }
            calls.finish(call, "Connection lost")
            return
        }
        var attempt = 0
        while (attempt < 3) {
            // The backoff grows linearly: no wait, then 2 s, then 4 s.
            if (attempt > 0) delay(2000L * attempt)
            // Every attempt negotiates under a fresh, higher revision.
            call.revision++
            val revision = call.revision
            if (calls.negotiate(call, revision, null)) return
            attempt++
        }
        calls.finish(call, "Audio relay unavailable")
    }
}
