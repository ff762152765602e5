/*
 * Immutable value holding a name and a username, equal when both fields match.
 */
package ie.garvevo.chat.messenger

data class AccountProfile(
    val name: String,
    val username: String
)
