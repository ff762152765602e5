/*
 * Job 12, groups (a new group from mutual contacts, the members screen and its power-level rules,
 * adding members), and job 13, blocking (from a chat, unblocking from Blocked users, following
 * the server's ignored users, the identity service mirror and its retry). The other members act
 * and are checked through Matrix clients of their own; the mirror through the identity service.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.hosts.IdentityService
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class GroupsAndBlockingTest {
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    /** A mutual contact of the app's user, with a Matrix client of their own. */
    private inner class Member(name: String) {
        val phone = freshPhone()
        private val session = IdentityService.createAccount(name, freshUsername(), phone, listOf(app.phone))
        val id = session.userId
        val client = matrix(session)

        init {
            World.contacts.add(name, phone)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        }

        fun group(): Room = client.rooms().first { !it.isDirect() }
        fun membership() = group().membership()
        fun level() = runBlocking { group().roster().me.level }
        /** Whether the identity service lets this member reach [peer]: false once either blocked the other. */
        fun reaches(peer: String) = runCatching { IdentityService.live(phone, "turn", peer) }.isSuccess
    }

    /** The app's user on another device. */
    private fun ownDevice() = matrix(checkNotNull(SessionVault(app.activity).session()))

    @Test
    fun newGroupAndItsMembers() {
        app = launch().signUp()
        val bob = Member("Bob")
        val cat = Member("Cat")
        val screen = app.screen
        screen.tap("New conversation").tap("New group").await("Cat")
        screen.type("Group name", "x".repeat(81)).tap("Create group").await("Enter a group name of up to 80 characters.")
        screen.type("Group name", "Hikers").tap("Create group").await("Select at least one contact.")
        screen.tap("Select Bob").tap("Select Cat").await("Selected · 2").tap("Create group").await("[Conversation options]")
        runBlocking { bob.group().join() }
        assertEquals(Membership.INVITED, cat.membership())

        screen.tap("Conversation options").tap("Group members").await("Bob").await("[Cancel invitation]")
        screen.tap("Make admin").await("Make admin · Bob?").tap("Confirm").await("Change submitted.").await("[Make member]")
        assertEquals(50L, bob.level())
        // Even the owner demotes an admin before removing them.
        assertFalse("[Remove]" in screen.show())
        screen.tap("Make member").tap("Confirm").await("[Make admin]")
        assertEquals(0L, bob.level())
        screen.tap("Cancel invitation").tap("Confirm")
        check(screen.until { cat.membership() == Membership.LEFT })
        screen.tap("Remove").await("Remove · Bob?").tap("Confirm")
        check(screen.until { bob.membership() == Membership.LEFT })
        screen.await("Members and invitations · 1")

        val dan = Member("Dan")
        screen.tap("Add members").await("Dan").tap("Select Dan").tap("Send invitations")
        screen.await("Invitations sent: 1 of 1").await("[Cancel invitation]")
        assertEquals(Membership.INVITED, dan.membership())
    }

    @Test
    fun membersActOnlyOnThoseBelowThem() {
        app = launch().signUp()
        val (bob, cat, dan) = listOf("Bob", "Cat", "Dan").map { Member(it) }
        val me = World.me()
        runBlocking {
            val id = bob.client.createPrivateGroup("Hikers", listOf(me, cat.id, dan.id)).id()
            ownDevice().getRoom(id)!!.join()
            cat.group().join()
        }
        val screen = app.screen
        screen.await("Hikers").tap("Hikers").tap("Conversation options").tap("Group members").await("Owner").await("Invited")
        // A plain member neither invites nor removes.
        val plain = screen.show()
        assertFalse("[Add members]" in plain || "[Remove]" in plain || "[Cancel invitation]" in plain)
        // Made an admin by the owner: removal of members and invitees only, no level changes.
        runBlocking { bob.group().manageParticipant(me, "Make admin") }
        val members = screen.await("[Cancel invitation]").show()
        assertEquals(1, members.lines().count { it == "[Remove]" })
        assertFalse("Make admin" in members || "Make member" in members)
        assertTrue("[Add members]" in members)
        // A change confirmed on a row that went stale is refused: Dan joined meanwhile.
        screen.tap("Cancel invitation").await("Cancel invitation · Dan?")
        runBlocking { dan.group().join() }
        screen.tap("Confirm").await("Could not update this member.")
        assertEquals(Membership.JOINED, dan.membership())
        // Cat made an admin too is out of reach; Dan, now a member, is removed.
        runBlocking { bob.group().manageParticipant(cat.id, "Make admin") }
        check(screen.until { screen.show().let { "[Cancel invitation]" !in it && it.lines().count { l -> l == "[Remove]" } == 1 } })
        screen.tap("Remove").await("Remove · Dan?").tap("Confirm").await("Change submitted.")
        check(screen.until { dan.membership() == Membership.LEFT })
    }

    @Test
    fun blockFromChatAndUnblock() {
        app = launch().signUp()
        val bob = Member("Bob")
        app.openChat("Bob")
        val me = World.me()
        assertTrue(bob.reaches(me))
        // Bob has not joined yet: the message waits on this device, and blocking discards it.
        app.screen.type("Message", "Are you there?").tap("Send").await("Waiting for this contact to connect")
        val roomId = checkNotNull(app.activity.conversation).roomId()
        app.screen.tap("Conversation options").tap("Block user").await("Block Bob?").tap("Block")
        app.screen.await("User blocked.").await("[Chats]")
        assertEquals(listOf(bob.id), runBlocking { ownDevice().ignoredUsers() })
        assertFalse(bob.reaches(me))
        assertEquals(emptyList<String>(), app.activity.vault.pendingMessages(roomId))
        app.screen.tap("Settings").tap("Blocked users").await("Bob").tap("Unblock").await("Unblock Bob?").tap("Unblock")
        app.screen.await("User unblocked.").await("No blocked users.")
        assertEquals(emptyList<String>(), runBlocking { ownDevice().ignoredUsers() })
        assertTrue(bob.reaches(me))
    }

    @Test
    fun blocksFollowTheServerAndTheMirrorIsRetried() {
        app = launch().signUp()
        val bob = Member("Bob")
        val me = World.me()
        app.screen.tap("Contacts").await("Bob")
        assertTrue(bob.reaches(me))
        app.screen.tap("Settings").tap("Blocked users").await("No blocked users.")
        // Blocked on another device: the open list follows and the block reaches the identity service.
        runBlocking { ownDevice().ignoreUser(bob.id) }
        app.screen.await("[Unblock]")
        check(app.screen.until { !bob.reaches(me) })
        // While the identity service refuses this device, the unblock waits in the queue.
        val cookie = checkNotNull(app.activity.vault.accountCookie())
        app.activity.vault.saveAccountCookie("0".repeat(64))
        app.screen.tap("Unblock").tap("Unblock").await("Matrix updated. Contact and presence changes pending.")
        app.screen.await("Contact and presence updates pending. Retrying automatically.")
        assertFalse(bob.reaches(me))
        app.activity.vault.saveAccountCookie(cookie)
        app.screen.await("Contact and presence changes synced.", 30.0)
        assertFalse("pending" in app.screen.show())
        assertTrue(bob.reaches(me))
    }
}
