/*
 * Requests a pilot code for a name, handle and number, returning JSON.
 */
package ie.garvevo.chat.messenger

import org.json.JSONObject

private suspend fun pilotSignInResult(
    activity: MessengerActivity,
    nameValue: String,
    handle: String,
    number: String,
): JSONObject {
    // The SIM status is looked up for the same number passed alongside it.
    return activity.identity.requestPilotCode(
        nameValue,
        handle,
        number,
        activity.simChoice.status(number),
    )
}
