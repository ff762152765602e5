/*
 * Asks the identity whether chatting with the call's peer is allowed.
 */
package ie.garvevo.chat.messenger

fun canChatWithPeer(calls: VoiceCalls, call: VoiceCalls.Call): Boolean =
    calls.identity.canChatWith(call.peer)
