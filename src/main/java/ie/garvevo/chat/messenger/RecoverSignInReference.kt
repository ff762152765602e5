/*
 * Forwards number to identity.requestRecovery and returns the string it produces.
 */
package ie.garvevo.chat.messenger

internal suspend fun MessengerActivity.recoverSignInReference(number: String): String {
    return identity.requestRecovery(number)
}
