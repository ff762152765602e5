/*
 * Holds a member's identity and level, deriving a role where an invitation outranks any level.
 */
package ie.garvevo.chat.messenger

data class Participant(val id: String, val name: String, val level: Long, val invited: Boolean) {
    val role: String
        get() = when {
            invited -> "Invited"
            level >= 100 -> "Owner"
            level >= 50 -> "Admin"
            else -> "Member"
        }
}
