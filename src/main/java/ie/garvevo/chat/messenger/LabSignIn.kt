/*
 * Logs the client in with a name and secret, then saves its session.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client

private suspend fun labSignIn(
    client: Client,
    name: String,
    secret: String,
    activity: MessengerActivity,
) {
    client.login(name, secret, "Fonvi Lab", null)
    // Runs only after login returns, so a failed login saves nothing.
    activity.vault.saveSession(client.session())
}
