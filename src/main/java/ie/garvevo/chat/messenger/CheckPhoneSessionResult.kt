/*
 * Fetches the pilot-code status from the identity service as JSON.
 */
package ie.garvevo.chat.messenger

import org.json.JSONObject

private suspend fun checkPhoneSessionResult(activity: MessengerActivity): JSONObject =
    activity.identity.pilotCodeStatus()
