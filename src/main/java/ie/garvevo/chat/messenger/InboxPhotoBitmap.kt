package ie.garvevo.chat.messenger

import android.graphics.Bitmap
import java.io.File
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.MediaSource
import org.matrix.rustcomponents.sdk.use

/** The inbox row's photo, decoded at 160 px. */
internal suspend fun ChatMedia.inboxPhotoBitmap(url: String, api: Client): Bitmap =
    MediaSource.fromUrl(url).use { src ->
        api.getMediaFile(src, "avatar.jpg", "image/jpeg", true, host.cacheDir.path)
            .use { decode(File(it.path()), 160) }
    }
