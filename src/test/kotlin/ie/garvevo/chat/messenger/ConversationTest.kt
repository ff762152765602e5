/*
 * Job 9, the conversation: sending directly or through the vault's queue, receiving, typing
 * notices, ticks, the presence line, loading earlier history and search, the emoji picker and link
 * cards (an earlier conversation in the options sheet is ChatsTabTest's, with the room it comes
 * from). The other person's side is read through their own Matrix client.
 */
package ie.garvevo.chat.messenger

import android.widget.EditText
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Room
import org.robolectric.RobolectricTestRunner
import standin.hosts.IdentityService
import standin.start.Person
import standin.start.World

/**
 * Another person's own client on a room shared with the app's user (by default their direct room):
 * its timeline, who types, read receipts.
 */
internal class PeerView(val room: Room) {
    constructor(person: Person) : this(person.room(World.me()))
    private val opened = runBlocking { PrivateRoom.open(room) }
    @Volatile var messages = emptyList<Message>()
    @Volatile var typing = false

    init {
        runBlocking { opened.receive { messages = it } }
        opened.watchTyping(World.me()) { typing = it }
    }

    fun find(text: String) = messages.firstOrNull { it.text == text }
    fun eventId(text: String) = checkNotNull(find(text)?.eventId) { "No \"$text\" in $messages" }
    fun read(text: String) = runBlocking { opened.read(eventId(text)) }
    fun typing(active: Boolean) = runBlocking { room.typingNotice(active) }
}

/** The text fields under this view. */
internal fun android.view.View.textFields(): List<EditText> = when (this) {
    is EditText -> listOf(this)
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textFields() }
    else -> emptyList()
}

/** The text field of the dialog on top. */
internal fun dialogField(): EditText = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView.textFields().single()

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun queuedUntilThePeerJoinsThenFlushed() {
        app = launch().signUp()
        val bob = app.friend()
        app.openChat("Bob")
        val screen = app.screen
        // Too long a message is refused and stays in the field.
        screen.type("Message", "x".repeat(4_001)).tap("Send").await("Messages can contain up to 4,000 characters.")
        // Bob has not joined: the message waits in the vault, under the banner.
        screen.type("Message", "Are you there?").tap("Send").await("Waiting for this contact to connect").await("[Message: ]")
        val roomId = checkNotNull(app.activity.conversation).roomId()
        assertEquals(listOf("Are you there?"), app.activity.vault.pendingMessages(roomId))
        // Once he joins, the backlog is flushed to him in order, with what was typed meanwhile
        // kept behind it, and the banner goes.
        val peer = PeerView(bob)
        screen.type("Message", "Still there?").tap("Send")
        assertTrue(screen.until { peer.messages.map { it.text } == listOf("Are you there?", "Still there?") && "Waiting for this contact" !in screen.show() })
        assertEquals(emptyList<String>(), app.activity.vault.pendingMessages(roomId))
        // Now that he is in, a message goes straight to the room.
        screen.type("Message", "Now directly").tap("Send").await("[Message: ]").await("Now directly")
        assertTrue(screen.until { peer.find("Now directly") != null })
        assertEquals(emptyList<String>(), app.activity.vault.pendingMessages(roomId))
    }

    @Test
    fun liveStateTypingTicksAndPresence() {
        app = launch().signUp()
        val bob = app.friend()
        app.openChat("Bob")
        val screen = app.screen
        val peer = PeerView(bob)
        // Receiving: Bob's message shows, and the open chat marks it read for him.
        bob.say(World.me(), "Hi Ann")
        screen.await("Hi Ann")
        val roomId = peer.room.id()
        assertTrue(screen.until { IdentityService.live(bob.phone, "status", World.me(), roomId).optString("delivered") == peer.eventId("Hi Ann") })
        assertTrue(screen.until {
            runBlocking { peer.room.loadUserReceipt(org.matrix.rustcomponents.sdk.ReceiptType.READ, org.matrix.rustcomponents.sdk.ReceiptThread.Unthreaded, World.me()) }?.eventId == peer.eventId("Hi Ann")
        })
        // Typing in the composer tells Bob; it stops after four idle seconds.
        screen.type("Message", "Hel")
        assertTrue(screen.until { peer.typing })
        screen.idle(5.0)
        assertTrue(screen.until { !peer.typing })
        // Bob typing shows in the header, and his presence once he stops.
        peer.typing(true)
        screen.await("Typing…")
        bob.online()
        peer.typing(false)
        screen.await("Online")
        // Ticks: sent, then delivered once his app acknowledges it, then read.
        screen.type("Message", "Hello Bob").tap("Send").await("✓ Sent")
        assertTrue(screen.until { peer.find("Hello Bob")?.eventId != null })
        IdentityService.live(bob.phone, "status", World.me(), roomId, delivered = peer.eventId("Hello Bob"))
        screen.await("✓✓ Delivered")
        peer.read("Hello Bob")
        screen.await("✓✓ Read")
    }

    @Test
    fun historyLoadsEarlierAndSearchFollows() {
        app = launch().signUp()
        val bob = app.friend()
        val screen = app.screen
        // Contacts syncs the address book, which makes Bob a mutual contact who may write first.
        screen.tap("Contacts").await("Bob")
        for (n in 1..51) bob.say(World.me(), "Note $n")
        val sent = PeerView(bob)
        assertTrue(screen.until { sent.find("Note 51")?.eventId != null })
        app.openChat("Bob").screen.await("Note 51")
        // The first window holds the latest twenty; each load adds up to thirty earlier ones.
        assertFalse("Note 31\n" in screen.show())
        screen.tap("Load earlier messages").await("Note 2\n")
        assertFalse("Note 1\n" in screen.show())
        screen.tap("Search conversation").await("Search loaded messages")
        screen.type("Search messages", "note 1").await("10 matches in loaded messages")
        screen.type("Search messages", "NOTE 51").await("1 match in loaded messages")
        screen.type("Search messages", "note 1")
        // Searching earlier loads the rest of the history and searches it too.
        screen.tap("Search earlier messages").await("11 matches in loaded messages").await("[Beginning of conversation] (off)")
        screen.type("Search messages", "").await("Search loaded messages")
        screen.tap("Close").await("Note 1\n").await("[Beginning of conversation] (off)")
    }

    @Test
    fun groupSendWaitsForAMemberAndLeavingClosesIt() {
        app = launch().signUp()
        val bob = matrix(app.known("Bob").second)
        val screen = app.screen
        screen.tap("New conversation").tap("New group").await("Bob")
        screen.type("Group name", "Hikers").tap("Select Bob").tap("Create group").await("Waiting for members to join.")
        screen.type("Message", "Hello all").tap("Send").await("Wait for a member to join before sending.")
        val group = bob.rooms().first { !it.isDirect() }
        runBlocking { group.join() }
        assertTrue(screen.until { "Waiting for members" !in screen.show() })
        screen.tap("Send").await("✓ Sent")
        val seen = PeerView(group)
        assertTrue(screen.until { seen.find("Hello all") != null })
        // Leaving on another device of the same account takes the app out of the group.
        runBlocking { checkNotNull(matrix(checkNotNull(app.activity.vault.session())).getRoom(group.id())).leave() }
        screen.await("You are no longer in this group.").await("[Chats]")
    }

    @Test
    fun emojiPickerAndLinkCards() {
        app = launch().signUp()
        val bob = app.friend()
        app.openChat("Bob")
        val screen = app.screen
        PeerView(bob)
        // The picker puts the emoji at the caret.
        screen.type("Message", "See  first")
        app.activity.window.decorView.textFields().single { it.hint == "Message" }.setSelection(4)
        screen.tap("Emoji").tap("👍").await("[Message: See 👍 first]")
        // Only public https names get a card; loading one that resolves to this machine is refused.
        screen.type("Message", "https://homeserver.example/page https://127.0.0.1/x https://printer.local/").tap("Send")
        screen.await("Load preview · homeserver.example").tap("Load preview · homeserver.example")
        screen.await("Retry preview · homeserver.example")
        val shown = screen.show()
        assertFalse("· 127.0.0.1" in shown || "· printer.local" in shown)
    }

    @Test
    fun linkRulesKeepToPublicHttps() {
        val links = OpenGraph.links(
            "a https://example.com/x. b http://example.com/ c https://example.com:8443/ d https://u:p@example.org/ " +
                "e https://10.0.0.1/ f https://example.com/x g https://news.example.org/a), h https://third.example.net/ i https://fourth.example.io/",
        )
        assertEquals(
            listOf("https://example.com/x", "https://news.example.org/a", "https://third.example.net/").map { it.toHttpUrl() },
            links,
        )
        val refused = listOf("127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "100.64.0.1", "0.0.0.0",
            "224.0.0.1", "198.18.0.1", "192.0.0.8", "::1", "fe80::1", "fc00::1", "2001:db8::1")
        refused.forEach { assertFalse(it, OpenGraph.publicAddress(InetAddress.getByName(it))) }
        listOf("93.184.216.34", "2a00:1450:4001::1", "2001:4860:4860::8888").forEach { assertTrue(it, OpenGraph.publicAddress(InetAddress.getByName(it))) }
    }
}
