/*
 * Holds one chat message: text, sender, state, readers, edit and reply flags, reactions and
 * optional media; transaction and failed default to null and false.
 */
package ie.garvevo.chat.messenger

data class Message(
    val id: String,
    val text: String,
    val own: Boolean,
    val eventId: String?,
    val state: String,
    val readers: Set<String>,
    val editable: Boolean,
    val replyable: Boolean,
    val deleted: Boolean,
    val edited: Boolean,
    val parent: String?,
    val quote: String?,
    val reactions: String,
    val media: MediaItem?,
    val sender: String,
    val senderName: String,
    val timestamp: Long,
    val transaction: String? = null,
    val failed: Boolean = false
)
