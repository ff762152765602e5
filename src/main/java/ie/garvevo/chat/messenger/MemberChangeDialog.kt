/*
 * Asks the user to confirm a member command before it runs. Confirm submits the change in a
 * coroutine, and Cancel only dismisses the dialog.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.widget.LinearLayout
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client

fun confirmMemberChange(
    activity: MessengerActivity,
    command: String,
    person: Participant,
    client: Client,
    roomId: String,
    panel: LinearLayout
) {
    val dialog = AlertDialog.Builder(activity)
    dialog.setTitle("$command · ${person.name}?")
    // The raw member ID is the dialog message, under a title that uses the display name.
    dialog.setMessage(person.id)
    dialog.setNegativeButton("Cancel", null)
    dialog.setPositiveButton("Confirm") { _, _ ->
        activity.tasks.launch {
            submitMemberChange(
                client,
                roomId,
                activity,
                panel,
                person,
                command
            )
        }
    }
    dialog.show()
}
