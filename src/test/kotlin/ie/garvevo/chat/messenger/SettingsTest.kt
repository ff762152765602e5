/*
 * The Settings tab (job 8): each entry reaches its screen and result (Appearance, message
 * notifications with request 804, the system notification settings, Blocked users, the encrypted
 * backup), and the profile's name and username saved through the identity service, with the
 * service's refusals shown.
 */
package ie.garvevo.chat.messenger

import android.app.NotificationManager
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.hosts.IdentityService

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun eachSettingsEntryOpensItsScreen() {
        app = launch().signUp()
        val screen = app.screen.tap("Settings").await("Message notifications are off.")

        // Notifications: Android asks for the permission (804); once granted they are on.
        screen.tap("Turn on message notifications")
        app.device.answer(true, 804)
        screen.await("Message notifications are on.").tap("Turn off message notifications")
            .await("Message notifications turned off.").await("Message notifications are off.")

        // Switched off for the app in Android: turning them on opens the system settings for this
        // app, and the tab shows them on once they are allowed there.
        val system = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        system.setNotificationsEnabled(false)
        screen.tap("Turn on message notifications")
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.activity.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        system.setNotificationsEnabled(true)
        app.controller.pause().resume()
        app.dismissPrompts().screen.await("Message notifications are on.")
        screen.tap("System notification settings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)

        screen.tap("Blocked users").await("No blocked users.").tap("Back to settings")
        screen.tap("Encrypted message backup").await("Create encrypted backup").tap("Back to settings")

        // Appearance: the chosen mode and style are saved and the app is drawn again with them.
        screen.tap("Appearance").tap("Dark").tap("Orbit").tap("Apply")
        app.dismissPrompts()
        screen.await("[Chats]")
        assertEquals(Style.ORBIT, app.activity.palette.style)
        assertTrue(app.activity.palette.dark)
    }

    @Test
    fun profileChangesAreCheckedAndSaved() {
        app = launch().signUp("Ann Example")
        val taken = freshUsername()
        IdentityService.createAccount("Cara", taken, freshPhone())
        val screen = app.screen.tap("Settings").await("[Username: user", 10.0)
        screen.type("Username", "x").tap("Save profile").await("Enter a name and a valid username.")
        screen.type("Username", taken).tap("Save profile").await("This username is unavailable.")
        val username = freshUsername()
        screen.type("Name", "Ann Renamed").type("Username", username).tap("Save profile").await("Profile saved.")
        val saved = app.activity.identity.profileDetails()
        assertEquals("Ann Renamed" to username, saved.name to saved.username)
        assertEquals("Ann Renamed", runBlocking { app.activity.client!!.displayName() })
    }
}
