/*
 * Reads the activation channel from the identity service.
 */
package ie.garvevo.chat.messenger

private suspend fun pilotSignInChannel(activity: MessengerActivity): String? =
    activity.identity.activationChannel()
