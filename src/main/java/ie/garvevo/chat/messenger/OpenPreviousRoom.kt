/*
 * Looks up a room by id on the client and opens it for the contact; checkNotNull throws
 * IllegalStateException if no room exists.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client

internal suspend fun openPreviousRoom(activity: MessengerActivity, connected: Client, previous: String, contact: Contact?) {
    activity.open(checkNotNull(connected.getRoom(previous)), connected, contact, true)
}
