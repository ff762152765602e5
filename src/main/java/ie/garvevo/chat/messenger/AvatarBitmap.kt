/*
 * Fetches the photo through the client into the app cache directory, then decodes that file.
 */
package ie.garvevo.chat.messenger

import android.graphics.Bitmap
import java.io.File
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.MediaSource
import org.matrix.rustcomponents.sdk.use

/** A profile photo at an mxc:// address, decoded at 512 px; null for no address or any other scheme. */
internal suspend fun ChatMedia.avatarBitmap(url: suspend () -> String?, api: Client): Bitmap? {
    val mxc = url() ?: return null
    if (!mxc.startsWith("mxc://")) return null
    // use closes both the media source and the returned file handle once decoding finishes.
    return MediaSource.fromUrl(mxc).use { source ->
        api.getMediaFile(source, "avatar.jpg", "image/jpeg", true, host.cacheDir.path)
            .use { decode(File(it.path()), targetPx = 512) }
    }
}
