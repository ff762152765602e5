/*
 * Wraps the search refresh as a no-argument function value that can be stored or passed on.
 * Calling it and calling refresh do the same thing.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SearchRefresh(private val query: EditText, private val rows: Ref.ObjectRef<List<Message>>, private val matches: TextView, private val results: LinearLayout, private val activity: MessengerActivity, private val dialog: AlertDialog, private val messages: LinearLayout) : () -> Unit {
    override operator fun invoke() = refresh()


    fun refresh() = refreshSearch(query, rows, matches, results, activity, dialog, messages)
}
