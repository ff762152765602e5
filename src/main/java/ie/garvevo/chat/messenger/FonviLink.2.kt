/*
 * Opens a chat for a pending contact link, but only with a connected client, navigation ready, the
 * activity resumed and no earlier link task still active. The link is resolved in one coroutine
 * kept in links.navigating, and failures become long toasts. When the task ends, the pending link
 * is cleared unless another link has replaced it.
 */
package ie.garvevo.chat.messenger

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client

fun MessengerActivity.routeLink() {
  val link = links.pendingLink ?: return
  val connected = client ?: return
  if (!links.navigationReady || !resumed) return
  if (links.navigating?.isActive == true) return
  // A link that arrives during a call is dropped, not kept for later.
  if (CallRuntime.busy()) {
    links.pendingLink = null
    notice(this, "Finish the call and open the link again.")
    return
  }
  links.navigating = tasks.launch {
    val message = "Chat unavailable. Both people must have saved each other’s numbers."
    try {
      if (!identity.hasCookie) {
        notice(this@routeLink, "Sign in to Fonvi to open a contact link.")
        return@launch
      }
      val contact = link.resolve(identity::contact, connected.session().userId, blocked)
      if (contact == null || contact.matrixId in blocked) {
        notice(this@routeLink, message)
        return@launch
      }
      // The activity may have paused, entered a call or switched clients while resolving.
      if (!resumed ||
        CallRuntime.busy() ||
        client !== connected
      ) {
        return@launch
      }
      // Cancels any other contact that is still opening before this chat starts.
      directoryState.openingContact?.cancel()
      startChat(connected, contact.matrixId, contact)
    } catch (error: CancellationException) {
      // Rethrown so that cancelling the task is not shown as a connection failure by the handler
      // below.
      throw error
    } catch (error: IdentityFailure) {
      // Status 429 means too many requests.
      notice(this@routeLink, if (error.status == 429) {
        "Too many attempts. Try again later."
      } else {
        message
      })
    } catch (_: Exception) {
      notice(this@routeLink, "Could not open this chat. Check your connection and try the link again.")
    } finally {
      if (links.pendingLink === link) {
        links.pendingLink = null
      }
    }
  }
}

private fun notice(activity: MessengerActivity, message: String) {
  Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}
