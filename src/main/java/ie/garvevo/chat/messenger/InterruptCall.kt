/*
 * Ends the given call through VoiceCalls.finish with an interruption reason.
 */
package ie.garvevo.chat.messenger

fun interruptCall(calls: VoiceCalls, call: VoiceCalls.Call) {
    calls.finish(call, "Call interrupted")
}
