/*
 * Closes a dialog, then runs its action only if the same conversation is still open, so stale
 * choices are skipped.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog

internal class DismissAndRun(
    private val dialog: AlertDialog,
    private val activity: MessengerActivity,
    private val opened: PrivateRoom,
    private val action: suspend () -> Unit
) {
    suspend operator fun invoke() {
        dialog.dismiss()
        if (activity.conversation === opened) action()
    }
}
