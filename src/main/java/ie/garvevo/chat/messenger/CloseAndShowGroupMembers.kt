/*
 * Clearing activity.conversation makes the sync loop, which compares it with its opened room, stop
 * before the members are shown.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client

/**
 * Closes the open conversation, then shows the group's members.
 */
internal fun closeAndShowGroupMembers(activity: MessengerActivity, connected: Client, roomId: String) {
    activity.conversation?.close(); activity.conversation = null
    activity.groupMembers(connected, roomId)
}
