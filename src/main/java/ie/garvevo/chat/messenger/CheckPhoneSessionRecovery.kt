/*
 * Fetches the recovery status from the identity service as a JSON object.
 */
package ie.garvevo.chat.messenger

import org.json.JSONObject

private suspend fun checkPhoneSessionRecovery(activity: MessengerActivity): JSONObject =
    activity.identity.recoveryStatus()
