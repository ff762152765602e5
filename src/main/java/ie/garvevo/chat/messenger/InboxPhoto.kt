/*
 * Loads an inbox row photo from the portraits cache or, on a miss, fetches and decodes it on the
 * IO dispatcher, while shared photoSlots permits cap concurrent loads.
 */
package ie.garvevo.chat.messenger

import android.view.View
import android.widget.ImageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Show the photo at [url] in an inbox row, holding a photo slot while it loads.
 * The view is hidden if loading fails.
 */
internal suspend fun ChatMedia.inboxPhoto(view: ImageView, url: String) {
    photoSlots.acquire()
    try {
        // A view detached while waiting for a slot is not loaded.
        if (!view.isAttachedToWindow) return
        val api = client() ?: return
        val found = portraits[url]
            ?: withContext(Dispatchers.IO) { inboxPhotoBitmap(url, api) }
        portraits[url] = found
        view.inboxPhotoDisplay(found)
    } catch (e: CancellationException) {
        // Cancellation is passed on, not treated as a failed load.
        throw e
    } catch (e: Exception) {
        view.visibility = View.GONE
    } finally {
        // Runs on every exit, including early returns, so no permit is leaked.
        photoSlots.release()
    }
}
