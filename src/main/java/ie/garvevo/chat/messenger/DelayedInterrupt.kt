/*
 * After a 2.2-second wait, reports the call interrupted if it is still connected.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.delay

suspend fun delayedInterrupt(calls: VoiceCalls, call: VoiceCalls.Call) {
    delay(2200L)
    if (call.connected) calls.interrupted(call)
}
