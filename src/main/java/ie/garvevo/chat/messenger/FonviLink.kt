/*
 * Parses fonvi.me links whose number is prefixed by a plus or %2B and resolves them to a contact
 * on the IO dispatcher. A result is kept only if it is a different, unblocked Matrix ID with the
 * same server part as own.
 *
 * Opens a chat for a pending contact link, but only with a connected client, navigation ready, the
 * activity resumed and no earlier link task still active. The link is resolved in one coroutine
 * kept in links.navigating, and failures become long toasts. When the task ends, the pending link
 * is cleared unless another link has replaced it.
 */
package ie.garvevo.chat.messenger

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client

class FonviLink private constructor(private val number: String) {
    suspend fun resolve(lookup: (String) -> Contact?, own: String, blocked: Set<String>): Contact? =
        withContext(Dispatchers.IO) { lookup(number) }
            ?.takeIf { it.matrixId != own && it.matrixId !in blocked && it.matrixId.startsWith("@") && it.matrixId.substringAfter(':', "") == own.substringAfter(':') }

    companion object {
        /**
         * Captures 8 to 15 digits whose first digit is not zero.
         */
        private val pattern = Regex("https://fonvi[.]me/(?:[+]|%2[Bb])([1-9][0-9]{7,14})")
        fun parse(url: String?): FonviLink? = url
            // 35 is the longest link the pattern can match
            ?.takeIf { it.length <= 35 }
            ?.let(pattern::matchEntire)
            ?.let { FonviLink("+" + it.groupValues[1]) }
    }
}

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
