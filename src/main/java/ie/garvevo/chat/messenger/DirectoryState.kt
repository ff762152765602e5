/*
 * Mutable holder for directory coroutine jobs and layout panels, each null until assigned.
 */
package ie.garvevo.chat.messenger

import android.widget.LinearLayout
import kotlinx.coroutines.Job

class DirectoryState {
    var watchJob: Job? = null
    var openingContact: Job? = null
    var watchPanel: LinearLayout? = null
    var contactsJob: Job? = null
    var contactsPanel: LinearLayout? = null
}
