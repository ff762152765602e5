/*
 * Stand-in for uniffi.ruma_events of the Matrix client SDK (matrix-rust-sdk FFI bindings): the
 * type of a message-like event, built from its string as messageLikeEventTypeFromString does.
 */
package uniffi.ruma_events

data class MessageLikeEventType(val type: String)

fun messageLikeEventTypeFromString(eventType: String) = MessageLikeEventType(eventType)
