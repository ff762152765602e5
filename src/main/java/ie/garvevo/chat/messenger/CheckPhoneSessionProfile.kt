/*
 * Returns the identity service's profile answer as a yes-or-no flag.
 */
package ie.garvevo.chat.messenger

private suspend fun checkPhoneSessionProfile(activity: MessengerActivity): Boolean =
    activity.identity.profile()
