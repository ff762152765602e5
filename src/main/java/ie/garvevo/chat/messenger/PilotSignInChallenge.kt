/*
 * Starts OTP for a name, handle, number and channel, returning the identity service's string.
 */
package ie.garvevo.chat.messenger

private suspend fun pilotSignInChallenge(
    activity: MessengerActivity,
    nameValue: String,
    handle: String,
    number: String,
    channel: String,
): String = activity.identity.startOtp(
    nameValue,
    handle,
    number,
    channel,
)
