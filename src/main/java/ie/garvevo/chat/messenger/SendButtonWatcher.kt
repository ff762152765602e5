/*
 * Swaps the microphone and send buttons as the message field changes, so exactly one of them is
 * visible.
 */
package ie.garvevo.chat.messenger

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton

internal class SendButtonWatcher(
    private val mic: ImageButton,
    private val sendButton: Button
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(value: Editable?) {
        // Null and empty text both count as nothing to send, so the microphone shows, while a lone
        // space still shows send.
        val hasText = !value.isNullOrEmpty()
        mic.visibility = if (hasText) View.GONE else View.VISIBLE
        sendButton.visibility = if (hasText) View.VISIBLE else View.GONE
    }
}
