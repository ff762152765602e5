/*
 * Restores a saved session onto the given client through its restoreSession call.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Session

private suspend fun restoreClientSession(client: Client, saved: Session) {
    client.restoreSession(saved)
}
