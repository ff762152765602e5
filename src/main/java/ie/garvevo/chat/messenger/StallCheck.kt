/*
 * Compares a byte-count sample with the call's previous one and reports the call interrupted after
 * three consecutive checks see no change.
 */
package ie.garvevo.chat.messenger

class StallCheck(
    private val calls: VoiceCalls,
    private val call: VoiceCalls.Call,
    private val link: AudioLink,
    private val bytes: Long,
) {
    fun run() {
        // Samples from a replaced link or a call that is no longer current are dropped.
        if (calls.current !== call || call.link !== link) return
        // Count consecutive checks without any new bytes on the link.
        call.stalled = if (bytes == call.lastBytes) call.stalled + 1 else 0
        call.lastBytes = bytes
        if (call.stalled >= 3) calls.interrupted(call)
    }
}
