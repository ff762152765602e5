/*
 * Starts a chat with the chosen contact and returns the activity's resulting conversation as the
 * forward target.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client

internal class ForwardPersonChat(
    private val activity: MessengerActivity,
    private val connected: Client,
    private val person: Contact,
) {
    suspend fun run(): PrivateRoom {
        activity.startChat(
            connected, person.matrixId, contact = person,
        )
        // The opened chat must belong to the selected person.
        check(activity.currentPeer == person.matrixId)
        // Fails if startChat left no conversation open.
        return checkNotNull(activity.conversation)
    }
}
