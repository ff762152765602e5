/*
 * Passes a challenge and an entered value to the identity service for checking.
 */
package ie.garvevo.chat.messenger

private suspend fun otpCode(activity: MessengerActivity, challenge: String, value: String) {
    activity.identity.checkOtp(challenge, value)
}
