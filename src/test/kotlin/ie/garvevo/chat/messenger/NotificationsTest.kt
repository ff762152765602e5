/*
 * Background notifications (job 15): message and call alerts while the app is not visible, the
 * bell in the open room, their taps and actions, the restart after boot or an update and the call
 * setup prompts (805, 806).
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.start.Person
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val application get() = RuntimeEnvironment.getApplication()
    private lateinit var app: App
    /**
     * Set only by alertsOn, which stores the room id; a test reading it without calling alertsOn
     * first fails on the uninitialized lateinit.
     */
    private lateinit var room: String

    @After
    fun close() { if (::app.isInitialized) app.close() }

    /**
     * Finds an active notification by tag and id, or null if none. The tests use the room id with
     * id 2 for message alerts and "call" with id 3 for call alerts.
     */
    private fun posted(tag: String, id: Int): Notification? = application.getSystemService(NotificationManager::class.java)
        .activeNotifications.firstOrNull { it.tag == tag && it.id == id }?.notification

    private fun text(alert: Notification?) = alert?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Signed in with alerts allowed (setup turns them on) and a joined room with Bob. */
    private fun alertsOn(vararg also: String): Person {
        // Granted before launch so setup already finds the permissions; call tests pass
        // RECORD_AUDIO as well.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, *also)
        app = launch().signUp()
        // until polls the screen; check fails with the message if alerts are never enabled.
        check(app.screen.until { BackgroundNotifications.enabled(application) }) { "Setup did not turn alerts on" }
        val bob = app.friend()
        app.openChat("Bob")
        // The room id is read from Bob's side and later serves as the message alert's tag.
        room = bob.room(World.me()).id()
        return bob
    }

    /**
     * A null voiceCalls counts as not ready, so dialing only starts once the room accepts calls.
     */
    private fun callable() =
        check(app.screen.until { app.activity.voiceCalls?.readyToCall(room) == true }) { "Room never ready for calls" }

    private fun callAlert(): Notification {
        check(app.screen.until { posted("call", 3) != null }) { "No call alert" }
        // Returns the call alert after also checking its title.
        return posted("call", 3)!!.also { assertEquals("Incoming Fonvi call", it.extras.getString(Notification.EXTRA_TITLE)) }
    }

    @Test
    fun messageWhileStoppedAlertsAndItsTapOpensTheRoom() {
        val bob = alertsOn()
        app.screen.back().await("[Chats]")
        // Pausing and then stopping puts the app in the background, where a message must raise an
        // alert and not the bell.
        app.controller.pause().stop()
        bob.say(World.me(), "Are you there?")
        check(app.screen.until { posted(room, 2) != null }) { "No message alert" }
        val alert = posted(room, 2)!!
        assertEquals("Are you there?", text(alert))
        // Sending the alert's content intent is recorded as a started activity, which the test
        // then hands back to the activity.
        alert.contentIntent.send()
        val tap = shadowOf(application).nextStartedActivity
        assertEquals(room, tap.getStringExtra("notificationRoom"))
        app.controller.restart()
        // Only intents carrying the install's navigation key route to a room.
        app.controller.newIntent(Intent(tap).putExtra("navigationKey", "0".repeat(48)))
        // After the intent with the substituted navigation key, two seconds of idling must still
        // leave the room closed.
        app.controller.resume()
        app.screen.idle(2.0)
        check("[Conversation options]" !in app.screen.show())
        // The unchanged tap intent opens the room, and reading the room clears its alert.
        app.controller.newIntent(tap)
        app.screen.await("[Conversation options]").await("Are you there?")
        check(app.screen.until { posted(room, 2) == null }) { "Alert stayed after the room was read" }
    }

    @Test
    fun incomingCallWhileStoppedPostsTheCallAlertWhoseAnswerConnects() {
        val bob = alertsOn(Manifest.permission.RECORD_AUDIO)
        callable()
        app.controller.pause().stop()
        bob.dial(World.me())
        val alert = callAlert()
        // Call signalling never alerts as a message.
        app.advance(4)
        assertNull(posted(room, 2))
        alert.actions.first { it.title == "Answer" }.actionIntent.send()
        // Only create() is called on the answer activity, and the call alert must already be gone
        // after that.
        Robolectric.buildActivity(CallAnswer::class.java, shadowOf(application).nextStartedActivity).create()
        assertNull(posted("call", 3))
        app.controller.restart().resume()
        app.screen.await("[Mute]")
    }

    @Test
    fun theOpenRoomRingsNoAlertWhileVisibleAndDeclineFromTheCallAlert() {
        // The phone's notification sounds are on; the bell plays as a notification sound.
        application.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        val bell = Uri.parse("android.resource://${application.packageName}/${R.raw.message_bell}")
        // Registering the bell's data source lets the shadow player prepare it, here with a 60 000
        // ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, bell), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player created is recorded, so rung() counts the ones started on the bell's URI.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        fun rung() = players.count { it.sourceUri == bell && it.state == ShadowMediaPlayer.State.STARTED }
        val bob = alertsOn(Manifest.permission.RECORD_AUDIO)
        // A message in the room on screen plays the bell instead of an alert.
        bob.say(World.me(), "Seen in the room")
        check(app.screen.until { rung() == 1 }) { "No bell in the open room" }
        app.screen.back().await("[Chats]")
        bob.say(World.me(), "Seen in the app")
        // The app is visible on the chat list, so the second message neither posts an alert nor
        // rings again: the count stays at 1.
        app.advance(6)
        assertNull(posted(room, 2))
        assertEquals(1, rung())
        callable()
        app.controller.pause().stop()
        app.advance(4)
        assertNull(posted(room, 2))
        bob.dial(World.me())
        // The system delivers the Decline action to its receiver.
        val decline = shadowOf(callAlert().actions.first { it.title == "Decline" }.actionIntent).savedIntent
        assertEquals(CallDecline::class.java.name, decline.component?.className)
        CallDecline().onReceive(application, decline)
        app.toast("Declined")
        assertNull(posted("call", 3))
    }

    @Test
    fun alertsResumeAfterBootAndAfterAnUpdate() {
        val bob = alertsOn()
        // Destroying the activity leaves only the background machinery to post alerts.
        app.controller.pause().stop().destroy()
        // In each round the message text is the action name, so the alert text shows which
        // broadcast brought the alerts back.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The process goes: its watcher ends while alerts are not permitted.
            shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            app.advance(4)
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            bob.say(World.me(), action)
            app.advance(4)
            // Before the broadcast, no alert may carry this round's text.
            assertNotEquals(action, text(posted(room, 2)))
            // The system delivers the broadcast to the receiver the manifest declares for it.
            app.device.broadcast(Intent(action))
            check(app.screen.until { text(posted(room, 2)) == action }) { "No alert after $action" }
        }
    }

    @Test
    fun callSetupAsksForAlertsThenTheMicrophoneThenSettings() {
        app = launch().signUp(answerSetup = false)
        var news = ""
        // news keeps the device output from every poll, so the request code can still be found in
        // it after a later read.
        fun asked(code: Int) = app.screen.until { news += app.device.news {}; "asks permission $code" in news }
        check(asked(805) && "POST_NOTIFICATIONS" in news) { "Notification permission not asked:\n$news" }
        app.device.answer(true, 805)
        assertTrue(BackgroundNotifications.enabled(application))
        check(asked(806) && "RECORD_AUDIO" in news) { "Microphone not asked:\n$news" }
        app.device.answer(true, 806)
        app.screen.await("Show incoming calls").tap("Open settings")
        news = app.device.news {}
        // news doubles as the failure message, showing everything the device recorded.
        assertTrue(news, "opens: MANAGE_APP_USE_FULL_SCREEN_INTENT package:${application.packageName}" in news)
    }
}
