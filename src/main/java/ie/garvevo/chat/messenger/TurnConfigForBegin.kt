/*
 * Returns the identity's live "turn" JSON for the call's peer and room.
 */
package ie.garvevo.chat.messenger

import org.json.JSONObject

fun turnConfigForBegin(calls: VoiceCalls, call: VoiceCalls.Call): JSONObject =
    calls.identity.live("turn", call.peer, call.room)
