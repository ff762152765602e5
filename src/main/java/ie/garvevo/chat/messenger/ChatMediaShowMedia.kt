/*
 * Downloads a room media item into the host's cache directory and shows it in a dialog, either as
 * a still image or as a video player with a seek bar, time label and play/pause button. The file
 * handle is closed here unless the player dialog has taken it over, in which case its dismiss
 * listener closes it and also stops playback and the ticker coroutine. The shown dialog is kept in
 * active and cleared on dismiss.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.MediaSource

internal suspend fun ChatMedia.showMedia(item: MediaItem, chat: PrivateRoom, api: Client) {
    val source = MediaSource.fromJson(item.json)
    val handle = try {
        // A non-mxc URL throws here, and the finally block still destroys the parsed source.
        require(source.url().startsWith("mxc://"))
        api.getMediaFile(source, null, item.mime, true, host.cacheDir.path)
    } finally {
        runCatching { source.destroy() }
    }
    // Set once the video dialog owns the handle and closes it on dismiss
    var keepOpen = false
    try {
        // Throws if the coroutine was cancelled during the download, and the outer finally then
        // closes the handle.
        coroutineContext.ensureActive()
        // Only show the media while the same chat is still open
        if (room() === chat && !host.isFinishing && !host.isDestroyed) {
            val path = handle.path()
            val dialog = AlertDialog.Builder(host).setTitle(item.title).setNegativeButton("Close", null)
            if (item.title == "Photo") {
                // The bitmap is decoded off the main thread.
                val image = withContext(Dispatchers.IO) {
                    loadBitmap(path)
                }
                active = dialog.setView(ImageView(host).apply {
                    adjustViewBounds = true
                    setImageBitmap(image)
                }).show().also { it.setOnDismissListener { active = null } }
            } else {
                val head = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
                val video = VideoView(host)
                val seek = SeekBar(host)
                val time = TextView(host)
                val play = Button(host).apply { text = "Pause" }
                // Width -1 fills the dialog, and height is a third of the screen for "Video" (2400
                // px gives 800 px); any other title gets a 2-pixel view, leaving only the controls
                // visible.
                head.addView(video, LinearLayout.LayoutParams(-1, if (item.title == "Video") host.resources.displayMetrics.heightPixels / 3 else 2))
                head.addView(seek)
                head.addView(time)
                head.addView(play)
                val shown = dialog.setView(head).show()
                active = shown
                val ticker = scope.launch { ticker(shown, video, seek, time) }
                shown.setOnDismissListener {
                    ticker.cancel()
                    video.stopPlayback()
                    handle.close()
                    active = null
                }
                // Set only after the dismiss listener exists, so the handle is closed exactly
                // once, either there or in the finally block.
                keepOpen = true
                seek.setOnSeekBarChangeListener(seekBarListener(video))
                play.setOnClickListener {
                    if (video.isPlaying) {
                        video.pause()
                        play.text = "Play"
                    } else {
                        video.start()
                        play.text = "Pause"
                    }
                }
                video.setOnCompletionListener { play.text = "Play" }
                // Returning true marks the error as handled, and dismissing runs the listener that
                // releases the handle.
                video.setOnErrorListener { _, _, _ ->
                    shown.dismiss()
                    note("Unsupported media.")
                    true
                }
                video.setVideoPath(path)
                video.start()
            }
        }
    } finally {
        if (!keepOpen) handle.close()
    }
}
