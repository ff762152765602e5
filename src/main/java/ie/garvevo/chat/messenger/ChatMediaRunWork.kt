/*
 * Runs a media job while a progress dialog is shown, turning failures into notes for the user and
 * letting cancellation propagate, then always dismisses the dialog and clears busy.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

internal suspend fun ChatMedia.runWork(label: String, block: suspend () -> Unit, progress: AlertDialog) {
    try {
        // Voice uploads are limited to one minute
        if (label == "Sending voice message") {
            withTimeout(60_000) { block() }
        } else {
            block()
        }
    } catch (timeout: TimeoutCancellationException) {
        note("Voice upload timed out. Check the chat before sending again.")
    } catch (failure: CancellationException) {
        throw failure
    } catch (error: Exception) {
        note("Media unavailable. Check your connection, file format and upload limit.")
    } finally {
        progress.dismiss()
        busy = false
    }
}
