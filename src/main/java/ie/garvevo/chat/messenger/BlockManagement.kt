/*
 * Keeps the Matrix ignored-user list, a locally saved block list and a queue of per-user block or
 * unblock commands sent through identity.live in step. refreshBlocks polls the server list on a
 * throttle and replays queued commands, while confirmBlock applies a user's choice and then runs
 * the same apply and mirror steps. Both hold blockState.blockLock, so applyBlocks and mirrorBlocks
 * run only with the lock held and never overlap. blockedScreen draws the current list and notes
 * whether commands are still queued.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.app.NotificationManager
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership

suspend fun MessengerActivity.refreshBlocks(connected: Client) = blockState.blockLock.withLock {
    val now = SystemClock.elapsedRealtime()
	val previous = blocked
	// Captured before any work so the screen and status can be refreshed when the retry state
	// changes, not only when the list does.
	val pendingBefore = blockState.retryMirror > 0L
	if (now >= blockState.nextBlockCheck) {
		// Set to 15 seconds before the fetch, so if ignoredUsers throws, the next refresh retries
		// soon; only a successful fetch pushes the next check out to 5 minutes.
		blockState.nextBlockCheck = now + 15_000L
		val updated = withContext(Dispatchers.IO) { connected.ignoredUsers().toSet() }
		blockState.nextBlockCheck = now + 300_000L
		if (updated != blocked) applyBlocks(connected, updated)
	}
	// A retryMirror of 0 means no backoff, so the queue is replayed on every refresh until a
	// failure schedules a later time.
	if (now >= blockState.retryMirror) mirrorBlocks(connected)
	// Read before a redraw of Blocked users replaces the status line; the text is an Editable, as
	// the line has a text watcher, so it is compared as a String.
	val showedPending = status.text.toString() == "Matrix updated. Contact and presence changes pending."
	if (blockState.showingBlocks && (previous != blocked || pendingBefore != (blockState.retryMirror > 0L))) blockedScreen(connected)
	// Replaces the status only if it still showed the pending message set by confirmBlock, leaving
	// any newer message alone.
	if (pendingBefore && blockState.retryMirror == 0L && showedPending) status.setText("Contact and presence changes synced.")
}

private suspend fun MessengerActivity.applyBlocks(connected: Client, updated: Set<String>) {
    val owner = connected.session().userId
	val operations = vault.blockChanges(owner)
	val newlyBlocked = updated - blocked
	// Symmetric difference: with blocked {a} and updated {b}, newlyBlocked is {b} and affected is
	// {a, b}.
	val affected = newlyBlocked + (blocked - updated)
	// true queues a block and false an unblock; put overwrites any earlier entry, so only the
	// latest direction for a user is kept.
	affected.forEach { user -> if (identity.hasCookie && user.startsWith("@sc_")) operations.put(user, user in updated) }
	vault.saveBlockChanges(owner, operations)
	vault.saveBlocked(owner, updated)
	blocked = updated
    // An open conversation with a now-blocked peer is torn down fully before returning to the
    // inbox.
    if (currentPeer in updated) {
        stopTyping?.invoke()
        stopTyping = null
		media.stop()
		conversation?.close()
		conversation = null
		currentPeer = null
        inbox(connected)
    }

    if (newlyBlocked.isNotEmpty()) {
        val manager = getSystemService(NotificationManager::class.java)
        val rooms = connected.rooms()
        try {
            rooms.forEach { room ->
                if (room.membership() == Membership.JOINED) {
                    val peer = directPeer(room)
                    if (peer in newlyBlocked) {
                        // Clears the notification with this room's tag and id 2, and drops
                        // messages still waiting to be sent there.
                        manager.cancel(room.id(), 2)
                        vault.savePendingMessages(room.id(), emptyList())
                    }
                }
            }
        } finally {
            // Every room handle is closed, even when a call in the loop throws.
            rooms.forEach { it.close() }
        }
    }
    directoryState.contactsPanel?.let { showContactDirectory(connected, it) }
}

private suspend fun MessengerActivity.mirrorBlocks(connected: Client): Boolean {
    val owner = connected.session().userId
	val operations = vault.blockChanges(owner)
	// Keys are copied to a list first because entries are removed while looping.
	val changes = operations.keys().asSequence().toList()
	for (user in changes) {
        val command = if (operations.getBoolean(user)) "block" else "unblock"
        try {
            withContext(Dispatchers.IO) { identity.live(command, user) }
			operations.remove(user)
			// Saved after each success, so a later failure does not resend commands that already
			// went through.
			vault.saveBlockChanges(owner, operations)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Stop at the first failure and schedule another attempt.
            blockState.retryMirror = SystemClock.elapsedRealtime() + 15_000L
            return false
        }
	}
	// Reached only when every queued command succeeded, which clears the backoff.
	blockState.retryMirror = 0L
	return true
}

fun MessengerActivity.blockedScreen(connected: Client) {
    reset("Blocked users")
    blockState.showingBlocks = true
    action("Back to settings") { inbox(connected, MessengerActivity.Tab.SETTINGS) }
    val owner = connected.session().userId
	if (blocked.isEmpty()) screen.addView(text("No blocked users."))
	blocked.sorted().forEach { user ->
        val name = vault.blockedName(owner, user)
	    screen.addView(text(name))
		// The raw id is shown only when the saved name differs from it.
		if (name != user) screen.addView(text(user, 12f))
		action("Unblock") { confirmBlock(connected, user, name, block = false) }
	}
	if (vault.blockChanges(owner).length() > 0) screen.addView(text("Contact and presence updates pending. Retrying automatically.", 13f))
}

fun MessengerActivity.confirmBlock(connected: Client, peer: String, name: String, block: Boolean) {
    val action = if (block) "Block" else "Unblock"
    AlertDialog.Builder(this)
        .setTitle("$action $name?")
        .setMessage(if (block) "Hide this conversation, silence notifications and discard messages waiting for this contact to join. Existing history is not deleted." else "This conversation and previously hidden messages may become visible again.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton(action) { _, _ ->
            tasks.launch {
				try {
                    blockState.blockLock.withLock {
                        val owner = connected.session().userId
                        // Blocking oneself throws here and ends in the generic failure message
                        // below.
                        check(peer != owner)
                        if (block) {
							vault.saveBlockedName(owner, peer, name)
							connected.ignoreUser(peer)
						} else connected.unignoreUser(peer)
                        // Uses the locally computed set instead of refetching the server list.
                        applyBlocks(connected, if (block) blocked + peer else blocked - peer)
						val mirrored = mirrorBlocks(connected)
						if (!block && blockState.showingBlocks) blockedScreen(connected)
                        status.setText(
							when {
                            !mirrored -> "Matrix updated. Contact and presence changes pending."
                            !block -> "User unblocked."
                            else -> "User blocked."
							}
						)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a failed change.
                    throw e
                } catch (e: Exception) {
                    status.setText("Could not confirm the change. Check Settings → Blocked users.")
                }
            }
        }.show()
}
