/*
 * Queries live status for a peer in a room.
 */
package ie.garvevo.chat.messenger

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class StatusRequest(
    private val activity: MessengerActivity,
    private val peer: String,
    private val roomId: String,
    private val incoming: String?,
    private val archived: Boolean,
    private val acknowledged: Ref.ObjectRef<String?>
) {
    suspend fun run(): JSONObject = activity.identity.live(
        "status",
        peer,
        roomId,
        delivered = incoming?.takeIf { value -> !archived && value != acknowledged.element }
    )
}
