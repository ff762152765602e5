/*
 * Encrypted message backup (job 16): creating one shows its recovery key until the user confirms
 * saving it, even across a restart; a backup already on the server is offered for restore right
 * after sign-in and only its key restores it; a backup made meanwhile on another device is never
 * replaced.
 */
package ie.garvevo.chat.messenger

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.StandInHomeservers
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.hosts.IdentityService
import standin.start.Person

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val recoveryKey = Regex("""[1-9A-HJ-NP-Za-km-z]{4}( [1-9A-HJ-NP-Za-km-z]{4}){11}""")

    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun recoveryKeyIsShownUntilSaved() {
        app = launch().signUp()
        app.screen.tap("Settings").tap("Encrypted message backup").tap("Create encrypted backup")
            .await("Save your recovery key")
        val key = checkNotNull(recoveryKey.find(app.screen.show())).value
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // After a restart the same key is shown again until the user confirms saving it.
        app.close()
        app = App()
        app.screen.await("[Chats]")
        app.dismissPrompts().screen.tap("Settings").tap("Encrypted message backup").await("Save your recovery key")
        assertEquals(key, recoveryKey.find(app.screen.show())?.value)
        app.screen.tap("I've saved my recovery key").await("[Settings]").tap("Encrypted message backup")
            .await("Encrypted backup is enabled on this device.")
        assertFalse("Create encrypted backup" in app.screen.show())
    }

    @Test
    fun backupIsOfferedAfterSignInAndOnlyItsKeyRestoresIt() {
        val phone = freshPhone()
        val key = Person(phone, IdentityService.createAccount("Dana Example", freshUsername(), phone)).backup()
        // This device recovers the account, which already has a backup on the server.
        app = launch()
        app.screen.await("Activate your Fonvi account")
        app.dismissPrompts()
        app.screen.tap("Recover existing account").type("Phone", phone).tap("Request recovery").await("Recovery requested")
        IdentityService.approveRecovery(IdentityService.pendingRecoveries().first { it in app.screen.show() })
        app.screen.await("Your recovery code is ready").tap("Recover account").await("Restore encrypted history")
        app.screen.tap("Restore history").await("Enter your recovery key.")
        app.screen.type("Recovery key", key.reversed()).tap("Restore history")
            .await("Could not restore the backup. Check your recovery key and connection.")
        app.screen.type("Recovery key", " $key ").tap("Restore history").await("Encrypted backup restored.")
        app.screen.await("[Chats]").tap("Settings").tap("Encrypted message backup")
            .await("Encrypted backup is enabled on this device.")
    }

    @Test
    fun backupMadeOnAnotherDeviceIsNotReplaced() {
        app = launch().signUp()
        app.screen.tap("Settings").tap("Encrypted message backup").await("Create encrypted backup")
        // Meanwhile another device of the same account creates a backup.
        val mine = checkNotNull(SessionVault(RuntimeEnvironment.getApplication()).session())
        Person(app.phone, StandInHomeservers.at(mine.homeserverUrl).openSession(mine.userId)).backup()
        app.screen.tap("Create encrypted backup").await("A backup already exists. Restore it with your recovery key.")
        assertNull(app.activity.vault.unsavedRecoveryKey(mine.userId))
        app.screen.tap("Back to settings").tap("Encrypted message backup")
            .await("An encrypted backup exists. Restore it using your recovery key.")
        assertFalse("Create encrypted backup" in app.screen.show())
    }
}
