/*
 * Reconnects the activity with a saved session, delegating entirely to it.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Session

private suspend fun reconnectRetry(activity: MessengerActivity, saved: Session) {
    activity.reconnect(saved)
}
