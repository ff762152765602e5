/*
 * IOException with a user-facing message and optional HTTP status.
 */
package ie.garvevo.chat.messenger

import java.io.IOException

class IdentityFailure(
    message: String,
    val status: Int? = null,
) : IOException(message)
