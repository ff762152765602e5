/*
 * Outcomes of a directory load: a ready list with its count, Denied, NoNumber, or an Error
 * carrying a reason.
 */
package ie.garvevo.chat.messenger

sealed interface DirectoryResult {
    data class Ready(val count: Int, val contacts: List<Contact>) : DirectoryResult
    object Denied : DirectoryResult
    object NoNumber : DirectoryResult
    data class Error(val reason: String) : DirectoryResult
}
