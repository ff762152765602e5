/*
 * Waits for an older-history load to finish, then copies the older button's state onto the search
 * button and runs the search again.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun awaitSearchRefresh(dialog: AlertDialog, activity: MessengerActivity, opened: PrivateRoom, older: Button, more: Button, query: EditText, rows: Ref.ObjectRef<List<Message>>, matches: TextView, results: LinearLayout, messages: LinearLayout) {
    // Poll until the history load behind the "older" button has finished.
    while (dialog.isShowing && activity.conversation === opened && older.text == "Loading...") delay(150)
    // The loop also ends when the dialog closes or the conversation changes, so this copying still
    // happens in those cases.
    more.isEnabled = older.isEnabled
    // Only the idle label is renamed; "Loading..." or any other label is copied as is.
    more.text = if (older.text == "Load earlier messages") "Search earlier messages" else older.text
    // Uses the same arguments as the text watcher, so the results match what typing would produce.
    refreshSearch(query, rows, matches, results, activity, dialog, messages)
}
