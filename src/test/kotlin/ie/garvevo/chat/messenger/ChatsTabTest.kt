/*
 * The Chats tab (job 5): the conversation list with its preview acknowledgement and online mark
 * (the peer photo is MediaTest's), group invitations, the compose button, and the list's rules
 * (one row per peer, the other room kept as a read-only earlier conversation, hidden messages and
 * blocked peers left out).
 */
package ie.garvevo.chat.messenger

import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.use
import org.robolectric.RobolectricTestRunner
import standin.hosts.IdentityService
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class ChatsTabTest {
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun listShowsConversationAndOpensIt() {
        app = launch().signUp()
        val (bob, _) = app.known("Bob")
        // Opening Contacts syncs the address book, which makes Bob a mutual contact.
        app.screen.tap("Contacts").await("Bob").tap("Chats")
        bob.online()
        bob.say(World.me(), "Hi Ann")
        app.screen.await("Hi Ann")
        val room = bob.room(World.me()).id()
        val latest = runBlocking { bob.room(World.me()).timeline().use { it.latestEventId() } }
        // The shown preview is acknowledged as delivered to Bob.
        assertTrue(app.screen.until { IdentityService.live(bob.phone, "status", World.me(), room).optString("delivered") == latest })
        // Bob was seen just now, so his row gets the online mark.
        assertTrue(app.screen.until {
            app.views().first { it.contentDescription == "Bob" }.all().any { it.contentDescription == "Online" && it.isShown }
        })
        app.screen.tap("Bob").await("[Conversation options]").await("Hi Ann")
    }

    @Test
    fun composeAndGroupInvitations() {
        app = launch().signUp()
        val (_, carol) = app.known("Carol")
        val (_, sam) = app.known("Sam", savesMe = false)
        app.screen.tap("Contacts").await("Carol").tap("Chats")
        app.screen.tap("New conversation").tap("Choose a contact").await("[Search contacts: ]").tap("Chats")
        val me = World.me()
        val (team, party) = runBlocking {
            matrix(carol).run { createPrivateGroup("Team", listOf(me)).id() to createPrivateGroup("Party", listOf(me)).id() }
        }
        runBlocking { matrix(sam).createPrivateGroup("Strangers", listOf(me)) }
        app.screen.await("Group invitation · Team").await("Group invitation · Party").await("Group invitation · Strangers")
        app.screen.tap("Join group").await("Team").await("End-to-end encrypted")
        app.screen.await("Group invitation · Party").tap("Decline")
        app.screen.await("Group invitation · Strangers")
        assertTrue("Party" !in app.screen.show())
        val rooms = app.activity.client!!
        assertEquals(Membership.JOINED, rooms.getRoom(team)!!.membership())
        assertEquals(Membership.LEFT, rooms.getRoom(party)!!.membership())
        // Someone who is not a mutual contact cannot bring this user into a group.
        app.screen.tap("Join group").await("Join only through a mutual contact.").await("Group invitation · Strangers")
    }

    @Test
    fun oneRowPerPeerEarlierRoomReadOnlyNoHiddenOrBlocked() {
        app = launch().signUp()
        val (bob, session) = app.known("Bob")
        app.screen.tap("Contacts").await("Bob").tap("Chats")
        val me = World.me()
        bob.say(me, "Hi")
        bob.say(me, "Secret")
        // A second direct room Bob made outside the reservation, newer than the first.
        runBlocking {
            val other = matrix(session).run {
                getRoom(createRoom(CreateRoomParameters(null, true, true, RoomVisibility.Private, RoomPreset.PRIVATE_CHAT, listOf(me))))!!
            }
            PrivateRoom.open(other).use { it.send("Other room") }
        }
        val client = app.activity.client!!
        check(app.screen.until { client.rooms().count { it.membership() == Membership.JOINED } == 2 })
        app.screen.await("Secret").idle(4.0)
        assertEquals(1, app.views().count { it.contentDescription == "Bob" })
        assertTrue("Other room" !in app.screen.show())
        // Deleting the shown message for me leaves it out of the row too.
        app.screen.tap("Bob").await("Secret")
        app.screen.longPress("Secret").tap("Delete for me").tap("Delete")
        check(app.screen.until { "Secret" !in app.screen.show() })
        // The other room is an earlier conversation in the options sheet, read only: no composer, no blocking.
        app.screen.tap("Conversation options").await("[Block user]").tap("Earlier conversation 1 · read only")
        app.screen.await("Other room").await("Read only")
        assertTrue("[Message:" !in app.screen.show())
        app.screen.tap("Conversation options").await("End-to-end encrypted")
        assertTrue("[Block user]" !in app.screen.show())
        app.screen.back().tap("Back to conversations").await("End-to-end encrypted")
        assertTrue("Secret" !in app.screen.show())
        // Blocking Bob from another device of this account drops his row.
        runBlocking { matrix(SessionVault(app.activity).session()!!).ignoreUser(session.userId) }
        app.screen.await("No conversations yet. Start one from Contacts.")
    }
}

/** Every view under [this], itself included. */
internal fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

internal fun App.views() = activity.window.decorView.all()

/** A Matrix client of another device of the session's owner. */
internal fun matrix(session: Session): Client =
    runBlocking { ClientBuilder().homeserverUrl(session.homeserverUrl).build().apply { restoreSession(session) } }
