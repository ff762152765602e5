/*
 * Runs the activity's phone-session check again by delegating to it unchanged.
 */
package ie.garvevo.chat.messenger

private suspend fun checkPhoneSessionRetry(activity: MessengerActivity) {
    activity.checkPhoneSession()
}
