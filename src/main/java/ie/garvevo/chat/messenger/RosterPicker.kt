/*
 * Hands a group roster's member IDs to the group picker for one room.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client

fun rosterPicker(
    activity: MessengerActivity,
    client: Client,
    id: String,
    roster: GroupRoster
) {
    // toSet collapses any repeated member IDs.
    activity.groupPicker(
        client,
        id,
        roster.members.map { participant -> participant.id }.toSet()
    )
}
