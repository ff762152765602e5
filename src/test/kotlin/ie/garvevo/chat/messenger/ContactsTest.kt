/*
 * The Contacts tab (job 6), the Calls tab (job 7) and contact links (job 18): the permission
 * prompt, the synced directory with search and refresh, the phone picker, looking up or watching a
 * number, adding the own number, calling from the directory, and the directory's results.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Session
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.hosts.IdentityService
import standin.start.Person
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun directoryAfterPermissionSearchRefreshAndOpen() {
        app = launch().signUp()
        app.known("Bob")
        app.known("Carol")
        app.known("Dave", savesMe = false)
        // The address book stays closed until the user allows it at the app's prompt (202).
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS)
        app.screen.tap("Contacts").await("Allow contact access").tap("Allow contact access")
        app.device.answer(true, 202)
        app.screen.await("Mutual contacts · 2").await("Numbers checked: 3")
        check("Dave" !in app.screen.show())
        app.screen.type("Search contacts", "car").await("Mutual contacts · 1")
        check("Bob" !in app.screen.show())
        app.screen.type("Search contacts", "zz").await("No matching contacts").type("Search contacts", "")
        app.known("Erin")
        app.screen.tap("Refresh contacts").await("Erin").await("Numbers checked: 4")
        app.screen.tap("Carol").await("[Conversation options]")
    }

    @Test
    fun pickerNumberLookupAndWatch() {
        app = launch().signUp()
        val (bob, _) = app.known("Bob")
        app.screen.tap("Contacts").await("Mutual contacts · 1").tap("Choose a contact")
        check("opens: ACTION_PICK" in app.device.news { })
        val spare = freshPhone()
        assertEquals(201, app.device.result(Activity.RESULT_OK, Intent().setData(World.contacts.add("Bob", spare, bob.phone))))
        app.screen.await("Choose a phone number").await(spare).tap(bob.phone).await("Find a Fonvi contact")
        assertEquals(bob.phone, dialogField().text.toString())
        app.screen.tap("Find").await("[Conversation options]").tap("Back to conversations")
        // A number without its country code is refused in place; an unknown one can be watched.
        app.screen.tap("Contacts").tap("Enter a contact number").type("Phone number with country code", "0871234567").tap("Find")
        assertEquals("Use + and the country code, e.g. +353…", dialogField().error)
        val dan = freshPhone()
        app.screen.type("Phone number with country code", dan).tap("Find").await("Contact not available yet").tap("Watch contact")
        app.screen.await("Waiting for contact ending in ${dan.takeLast(4)}")
        IdentityService.createAccount("Dan", freshUsername(), dan, listOf(app.phone))
        World.contacts.add("Dan", dan)
        app.screen.tap("Refresh contacts").await("Dan is on Fonvi").tap("Stop watching")
        check(app.screen.until { "Dan is on Fonvi" !in app.screen.show() })
        assertNull(app.activity.vault.watchedContact())
    }

    @Test
    fun addMyPhoneNumber() {
        app = launch().signUp()
        val (bob, _) = app.known("Bob")
        IdentityService.releasePhone(app.phone)
        app.screen.tap("Contacts").await("Add your number to find people who also have you saved.")
        app.screen.tap("Add my phone number").await("Add your phone number")
        val hint = "Phone with country code"
        app.screen.type(hint, "0871234567").tap("Save phone number").await("Enter your phone number with its country code.")
        app.screen.type(hint, bob.phone).tap("Save phone number").await("This phone number is unavailable.")
        app.screen.type(hint, app.phone).tap("Save phone number").await("Mutual contacts · 1").await("Bob")
    }

    @Test
    fun callsTabPreparesChatAndDials() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app = launch().signUp()
        val (bob, _) = app.known("Bob")
        app.screen.tap("Calls").await("[Search people to call: ]").await("(Call Bob)")
        // The app makes the room; while Bob has not joined it there is no call.
        app.screen.tap("Call Bob").await("Preparing encrypted call…")
        app.screen.await("Waiting for your contact to join the encrypted chat. Try again shortly.")
        bob.room(World.me())
        app.screen.tap("Call Bob").await("Calling…")
        check(app.screen.until { runCatching { bob.answer(World.me()) }.isSuccess }) { "No offer reached Bob" }
        app.screen.await("[End call]")
    }

    @Test
    fun contactLinkOpensChat() {
        app = launch().signUp()
        val (bob, _) = app.known("Bob")
        val (sam, _) = app.known("Sam", savesMe = false)
        app.screen.tap("Contacts").await("Bob")
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://fonvi.me/%2B" + sam.phone.drop(1))))
        app.toast("Chat unavailable. Both people must have saved each other’s numbers.")
        check("[Conversation options]" !in app.screen.show())
        // A link that starts the app opens the chat once the saved session is back.
        app.close()
        app = App(Intent(Intent.ACTION_VIEW, Uri.parse("https://fonvi.me/" + bob.phone)))
        app.screen.await("[Conversation options]").await("Bob")
    }

    @Test
    fun directoryResultsFollowAccessAndBlocks() {
        app = launch().signUp()
        val (_, zoe) = app.known("Zoë")
        val (_, zoe2) = app.known("Zoe")
        val (_, bob) = app.known("Bob")
        // Names that read the same show their Matrix ids.
        app.screen.tap("Contacts").await("Mutual contacts · 3").await(zoe.userId).await(zoe2.userId)
        assertTrue(bob.userId !in app.screen.show())
        // Blocked from another device of this account: left out of the directory.
        runBlocking { matrix(SessionVault(app.activity).session()!!).ignoreUser(bob.userId) }
        check(app.screen.until { bob.userId in app.activity.blocked })
        app.screen.tap("Refresh contacts").await("Mutual contacts · 2")
        assertTrue("Bob" !in app.screen.show())
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS)
        app.screen.tap("Refresh contacts").await("Contact access is off.")
    }
}

/** Someone with an account, in the address book, who saved this user's number when [savesMe]. */
internal fun App.known(name: String, savesMe: Boolean = true): Pair<Person, Session> {
    val phone = freshPhone()
    val session = IdentityService.createAccount(name, freshUsername(), phone, if (savesMe) listOf(this.phone) else emptyList())
    World.contacts.add(name, phone)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
    return Person(phone, session) to session
}
