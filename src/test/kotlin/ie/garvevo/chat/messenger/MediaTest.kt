/*
 * Job 11, media in a chat: photos, videos and voice notes sent through the picker's activity
 * result and the microphone, read on the other member's own client, and opened in the viewer;
 * then the picker's fallback, a refused file, a refused microphone and a cancelled recording;
 * and a friend's profile photo in the inbox row and the chat header.
 */
package ie.garvevo.chat.messenger

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.AttachmentKind
import org.matrix.rustcomponents.sdk.ImageInfo
import org.matrix.rustcomponents.sdk.StandInHomeservers
import org.matrix.rustcomponents.sdk.UploadSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private lateinit var app: App
    private lateinit var peer: PeerView

    @After
    fun close() { if (::app.isInitialized) app.close() }

    /** A chat with Bob, open on the app and joined by Bob; text files as the device's table names them. */
    private fun chat() {
        app = launch().signUp()
        val bob = app.friend()
        app.openChat("Bob")
        peer = PeerView(bob)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
    }

    private fun bobGets(title: String): MediaItem {
        check(app.screen.until { peer.messages.any { it.media?.title == title } }) { "Bob got no $title: ${peer.messages}" }
        return peer.messages.last { it.media?.title == title }.media!!
    }

    /** Taps "Attach media" and [kind], then answers the picker it started with [file] (null: cancelled). */
    private fun attach(kind: String, file: File?): Int {
        app.screen.tap("Attach media").tap(kind)
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(
            started.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(file?.let(Uri::fromFile)),
        )
        app.screen.idle()
        return started.requestCode
    }

    private fun file(suffix: String, bytes: ByteArray) = File.createTempFile("pick", suffix).apply { writeBytes(bytes) }

    private fun png(width: Int, height: Int) = File.createTempFile("photo", ".png").apply {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", this)
    }

    private fun cached(prefix: String) = app.activity.cacheDir.listFiles().orEmpty().filter { it.name.startsWith(prefix) }

    @Test
    fun photoAndVoiceNoteReachTheOtherMember() {
        chat()
        assertEquals(2301, attach("Photo", png(64, 48)))
        app.screen.await("[Open photo]")
        assertEquals("image/png", bobGets("Photo").mime)
        app.screen.tap("Record voice message")
        app.device.answer(true, 2304)
        app.screen.await("Recording 0:01").tap("Send")
        assertEquals("audio/mp4", bobGets("Voice message").mime)
        // A note sent before its first loudness sample goes too.
        app.views().first { it.contentDescription == "Record voice message" }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(app.screen.until { peer.messages.count { it.media?.title == "Voice message" } == 2 })
        // The sent note opens in the player.
        app.screen.await("Voice message · Tap to open").tap("Voice message · Tap to open").await("[Pause]")
        assertTrue(cached("voice").isEmpty())
    }

    @Test
    fun viewerOpensReceivedPhotoAndSentVideo() {
        chat()
        val photo = png(320, 240).readBytes()
        runBlocking {
            PrivateRoom.open(peer.room).attach(
                UploadSource.Data(photo, "photo.png"), AttachmentKind.Image(ImageInfo(240u, 320u, "image/png", photo.size.toULong())),
            )
        }
        app.screen.await("[Open photo]").tap("Open photo").await("Photo").await("[Close]")
        val shown = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<ImageView>()
            .mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.single()
        assertEquals(320, shown.width)
        app.screen.tap("Close")

        assertEquals(2302, attach("Video", file(".mp4", ByteArray(2048) { it.toByte() })))
        assertEquals("video/mp4", bobGets("Video").mime)
        app.screen.await("Video · Tap to open").tap("Video · Tap to open").await("[Pause]").tap("Pause").await("[Play]")
        // The player holds the downloaded file until it closes.
        assertEquals(1, cached("media").size)
        app.screen.tap("Close")
        assertTrue(cached("media").isEmpty())
    }

    @Test
    fun pickerFallbackAndRefusals() {
        chat()
        // A cancelled pick sends nothing.
        attach("Photo", null)
        // Without a gallery the document picker (2303) is asked; a text file is refused. (Only
        // activities the device declares start meanwhile.)
        val device = shadowOf(RuntimeEnvironment.getApplication()).apply { checkActivities(true) }
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "documents"; name = "documents.Picker" } },
        )
        assertEquals(2303, attach("Photo", file(".txt", "not a photo".toByteArray())))
        app.toast("Media unavailable. Check your connection, file format and upload limit.")
        device.checkActivities(false)
        // The microphone refused, then a recording cancelled: nothing is sent and the file goes.
        app.screen.tap("Record voice message")
        app.device.answer(false, 2304)
        app.toast("Microphone permission is required for voice messages.")
        app.screen.tap("Record voice message")
        app.device.answer(true, 2304)
        app.screen.await("Recording 0:00")
        assertEquals(1, cached("voice").size)
        app.screen.tap("Cancel")
        assertTrue(cached("voice").isEmpty())
        app.screen.type("Message", "Only text").tap("Send")
        check(app.screen.until { peer.find("Only text") != null })
        assertEquals(listOf("Only text"), peer.messages.map { it.text })
    }

    @Test
    fun friendsPhotoShowsInInboxRowAndChatHeader() {
        app = launch().signUp()
        val (bob, session) = app.known("Bob")
        app.screen.tap("Contacts").await("Bob").tap("Chats")
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        StandInHomeservers.at(session.homeserverUrl).setAvatar(session.userId, photo, "image/png")
        bob.say(World.me(), "Hi Ann")
        fun shown(under: View) = under.all().mapNotNull { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.width }.toList()
        // The inbox row decodes the photo at 160 px, the chat header at 512 px (so 640 stays whole).
        assertTrue(app.screen.await("Hi Ann").until { shown(app.views().first { it.contentDescription == "Bob" }) == listOf(160) })
        app.screen.tap("Bob").await("[Conversation options]")
        assertTrue(app.screen.until { 640 in shown(app.activity.window.decorView) })
    }
}
