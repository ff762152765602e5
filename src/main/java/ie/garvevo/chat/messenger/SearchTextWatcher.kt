/*
 * Runs the search again after every edit of the query field. The before and on-change callbacks do
 * nothing, so refreshSearch runs once per edit and sees the finished text.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * rows is a shared mutable holder, so the search reads whatever list was last stored in it.
 */
internal class SearchTextWatcher(private val query: EditText, private val rows: Ref.ObjectRef<List<Message>>, private val matches: TextView, private val results: LinearLayout, private val activity: MessengerActivity, private val dialog: AlertDialog, private val messages: LinearLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit


    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit


    override fun afterTextChanged(s: Editable?) = refreshSearch(query, rows, matches, results, activity, dialog, messages)
}
