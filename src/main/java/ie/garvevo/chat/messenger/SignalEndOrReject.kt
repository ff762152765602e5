/*
 * Sends "reject" for an incoming call not yet accepted, otherwise "end".
 */
package ie.garvevo.chat.messenger

suspend fun signalEndOrReject(calls: VoiceCalls, call: VoiceCalls.Call) {
    calls.signal(call, if (call.incoming && !call.accepted) "reject" else "end")
}
