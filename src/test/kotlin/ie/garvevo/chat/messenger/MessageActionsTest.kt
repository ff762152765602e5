/*
 * Job 10, message actions opened by a long press on a bubble: reply, react, edit, select text
 * (copy, forward a part), forward, select multiple, delete for me and for everyone, and the
 * pending message's retry, forward and cancel. Results are checked on the other person's client.
 */
package ie.garvevo.chat.messenger

import android.content.ClipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Membership
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun replyReactAndEditReachThePeer() {
        app = launch().signUp()
        val bob = app.friend()
        app.openChat("Bob")
        val screen = app.screen
        val peer = PeerView(bob)
        bob.say(World.me(), "Lunch at one?")
        // Someone else's message can be answered but not edited or deleted for everyone.
        screen.await("Lunch at one?").longPress("Lunch at one?").await("• Reply")
        assertFalse("• Edit" in screen.show() || "• Delete for everyone" in screen.show())
        // The dialog's title carries the button's word; the tap reaches the button.
        screen.tap("Reply").await("[Your reply: ]").tap("Reply")
        assertEquals("Enter 1 to 4,000 characters", dialogField().error)
        screen.type("Your reply", "Sure").tap("Reply")
        assertTrue(screen.until { peer.find("Sure")?.parent == peer.eventId("Lunch at one?") })
        screen.await("↪ Lunch at one?")
        // A reaction shows on both sides, and choosing it again takes it back.
        screen.longPress("Lunch at one?").tap("React").tap("👍").await("👍 1")
        assertTrue(screen.until { peer.find("Lunch at one?")?.reactions == "👍 1" })
        screen.longPress("Lunch at one?").tap("React").tap("👍")
        assertTrue(screen.until { peer.find("Lunch at one?")?.reactions == "" })
        // Own messages can be edited; the peer sees the new text marked edited.
        screen.longPress("Sure").await("• Delete for everyone").tap("Edit").await("[Edit message: Sure]")
        screen.type("Edit message", "Sure, see you").tap("Edit")
        assertTrue(screen.until { peer.find("Sure, see you")?.edited == true })
        screen.await("Sure, see you  · edited")
    }

    @Test
    fun selectTextCopiesAndForwardsAPart() {
        app = launch().signUp()
        val bob = app.friend()
        val carol = app.friend("Carol")
        app.openChat("Bob")
        val screen = app.screen
        PeerView(bob)
        bob.say(World.me(), "Meet at the north gate at noon")
        screen.await("Meet at the north gate").longPress("north gate").tap("Select text")
        // Nothing selected is a mistake; a selection is copied as it is.
        dialogField().setSelection(3)
        screen.tap("Copy").also { app.toast("Select text from an available message.") }
        dialogField().setSelection(12, 22)
        screen.tap("Copy")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("north gate", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        // Forwarding a part to a contact without a chat yet starts that chat and sends it there.
        screen.longPress("north gate").tap("Select text")
        dialogField().setSelection(0, 4)
        screen.tap("Forward").await("Forward to").tap("Carol").await("Forward to Carol?").tap("Forward")
        app.toast("Forwarded 1")
        screen.await("Carol").await("Waiting for this contact to connect")
        val received = PeerView(carol)
        assertTrue(screen.until { received.messages.map { it.text } == listOf("Meet") })
    }

    @Test
    fun selectMultipleForwardsAndDeletes() {
        app = launch().signUp()
        val bob = app.friend()
        val carol = app.friend("Carol")
        val screen = app.screen
        screen.tap("Contacts").await("Carol")
        carol.say(World.me(), "Hey Ann")
        screen.tap("Chats").await("Hey Ann")
        app.openChat("Bob")
        val peer = PeerView(bob)
        bob.say(World.me(), "From Bob")
        for (text in listOf("one", "two", "three")) screen.type("Message", text).tap("Send").await("$text\n")
        assertTrue(screen.until { peer.find("three") != null })
        // The pressed message starts ticked; nothing ticked is a mistake.
        screen.longPress("From Bob").tap("Select multiple").await("Select messages").tap("Bob\nFrom Bob")
        screen.await("Selected · 0").tap("Actions").also { app.toast("Select at least one message.") }
        // With someone else's message in the selection, only deleting for oneself is offered.
        screen.tap("Bob\nFrom Bob").tap("You\none").await("Selected · 2").tap("Actions").await("• Delete for me")
        assertFalse("• Delete for everyone" in screen.show())
        screen.tap("Delete for me").await("Delete for me · 2?").tap("Delete")
        assertTrue(screen.until { "From Bob" !in screen.show() && "one\n" !in screen.show() })
        assertFalse(peer.find("From Bob")!!.deleted || peer.find("one")!!.deleted)
        // Two own messages forwarded to Carol's chat, then deleted for everyone.
        screen.longPress("two").tap("Select multiple").tap("You\nthree").tap("Actions").tap("Forward").tap("Carol")
        screen.await("Forward to Carol?").tap("Forward").also { app.toast("Forwarded 2") }
        val carolSide = PeerView(carol)
        assertTrue(screen.until { carolSide.messages.map { it.text } == listOf("Hey Ann", "two", "three") })
        screen.longPress("two").tap("Select multiple").tap("You\nthree").tap("Actions").tap("Delete for everyone")
        screen.await("Delete for everyone · 2?").tap("Delete")
        assertTrue(screen.until { peer.find("two") == null && peer.messages.count { it.deleted } == 2 })
        screen.await("Message deleted")
    }

    @Test
    fun pendingMessageCancelRetryAndForward() {
        app = launch().signUp()
        val bob = app.friend()
        val carol = app.friend("Carol")
        val screen = app.screen
        screen.tap("Contacts").await("Bob")
        // Bob opens the chat, so he holds the room's highest power level.
        bob.say(World.me(), "Hi Ann")
        app.openChat("Bob").screen.await("Hi Ann")
        val peer = PeerView(bob)
        val roomId = peer.room.id()
        val mine = { checkNotNull(checkNotNull(app.activity.client).getRoom(roomId)) }
        // With the send queue held, messages wait as pending local echoes.
        mine().enableSendQueue(false)
        for (text in listOf("first", "second", "third")) screen.type("Message", text).tap("Send").await("$text\n")
        screen.longPress("third").await("Pending message").tap("Cancel and delete").await("Cancel and delete?").tap("Delete")
        app.toast("Send cancelled")
        assertTrue(screen.until { "third\n" !in screen.show() })
        // Sending while Bob has put Ann out of the room fails; once she is back, a retry sends it.
        runBlocking { peer.room.kickUser(World.me(), null) }
        mine().enableSendQueue(true)
        screen.await("Failed · Hold for options")
        runBlocking { peer.room.inviteUserById(World.me()) }
        assertTrue(screen.until { mine().membership() == Membership.JOINED })
        screen.longPress("first").await("Failed to send").tap("Retry send").also { app.toast("Retry requested") }
        assertTrue(screen.until { peer.find("first") != null })
        assertEquals(null, peer.find("third"))
        // A pending message can also be forwarded, here to a contact without a chat yet.
        screen.longPress("second").tap("Forward").tap("Carol").await("Forward to Carol?").tap("Forward").also { app.toast("Forwarded 1") }
        val carolSide = PeerView(carol)
        assertTrue(screen.until { carolSide.find("second") != null })
        assertEquals(null, peer.find("second"))
    }
}
