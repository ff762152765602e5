/*
 * Suspends on identity.recoveryStatus and returns its JSONObject as is.
 */
package ie.garvevo.chat.messenger

import org.json.JSONObject

internal suspend fun MessengerActivity.waitingForRecoveryStatus(): JSONObject {
    return identity.recoveryStatus()
}
