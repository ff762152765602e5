/*
 * Sends a live reserve call for the given peer and room and returns the JSON reply.
 */
package ie.garvevo.chat.messenger

import org.json.JSONObject

internal class ReserveRequest(
    private val activity: MessengerActivity,
    private val peer: String,
    private val roomId: String
) {
    suspend fun run(): JSONObject = activity.identity.live("reserve", peer, roomId)
}
