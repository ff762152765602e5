/*
 * Fetches the activation channel name from the activity's identity service.
 */
package ie.garvevo.chat.messenger

private suspend fun checkPhoneSessionChannel(activity: MessengerActivity): String? =
    activity.identity.activationChannel()
