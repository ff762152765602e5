/*
 * Shows private Matrix group invitations, builds groups from mutual contacts and keeps a group's
 * member list current. The shared groupScreen field holds the list view that is currently live,
 * and each step that resumes after suspending checks that it still equals its own list before
 * touching the UI, so work from a screen that has been replaced is dropped. allowedGroupPeer gates
 * joining and inviting at the moment of the tap, not only when the screen is drawn. The member
 * screen polls room state every three seconds and stops when another screen takes over
 * groupScreen.
 */
package ie.garvevo.chat.messenger

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.JoinRule
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomMember
import uniffi.matrix_sdk_base.EncryptionState

/** Accept only unblocked peers on the own homeserver who are mutual contacts. */
suspend fun MessengerActivity.allowedGroupPeer(connected: Client, peer: String): Boolean = !blocked.contains(peer) &&
    peer.substringAfter(':') == connected.session().userId.substringAfter(':') && withContext(Dispatchers.IO) { identity.canChatWith(peer) }

/** Show private group invitations independently of direct-chat invitations. */
suspend fun MessengerActivity.groupInvitations(connected: Client, panel: LinearLayout) {
    // Every room handle from rooms() is closed in the finally block, even if the filtering throws.
    val rooms = connected.rooms()
    val invites = try {
        // Keeps only invitations to non-direct, encrypted, invite-only rooms whose inviter is not
        // ignored, not blocked and on the own homeserver. The homeserver is the text after the
        // first colon, so "@a:example.org" and "@me:example.org" both compare as "example.org".
        rooms.filter { it.membership() == Membership.INVITED && !it.isDirect() && it.encryptionState() == EncryptionState.ENCRYPTED && it.roomInfo().joinRule is JoinRule.Invite }
            .mapNotNull { room -> room.inviter()?.takeUnless(RoomMember::isIgnored)?.takeUnless { blocked.contains(it.userId) }
                ?.takeIf { it.userId.substringAfter(':') == connected.session().userId.substringAfter(':') }
                ?.let { Triple(room.id(), room.rawName() ?: "Private group", it) } }
    } finally {
        rooms.forEach(Room::close)
    }
    // panel.tag stores the last rendered invitation list, and list equality skips a redraw when
    // nothing changed. The method also does nothing if the panel is no longer the live
    // groupInvites view.
    if (groupInvites != panel || panel.tag == invites) return
    panel.tag = invites
    panel.removeAllViews()
    invites.forEach { (roomId, name, inviter) ->
        panel.addView(text("Group invitation · $name\nFrom ${inviter.displayName ?: inviter.userId}", 15f))
        panel.addView(text("Joining shares your Matrix identity with all group members.", 13f))
        // The peer is checked again at tap time because contacts or the block list may have
        // changed since rendering.
        action("Join group", panel) { if (!allowedGroupPeer(connected, inviter.userId)) throw IdentityFailure("Join only through a mutual contact.")
            checkNotNull(connected.getRoom(roomId)).use {
                // The room state is read again because it can change between rendering and the
                // tap. A failed check throws IllegalStateException and no join happens.
                check(it.membership() == Membership.INVITED && it.inviter()?.userId == inviter.userId && !it.isDirect())
                check(it.encryptionState() == EncryptionState.ENCRYPTED && it.roomInfo().joinRule is JoinRule.Invite)
                it.join()
            }
            inbox(connected) }
        // Declining leaves the room only while it is still in the invited state.
        action("Decline", panel) { checkNotNull(connected.getRoom(roomId)).use { check(it.membership() == Membership.INVITED); it.leave() }; inbox(connected) }
    }
}

fun MessengerActivity.groupPicker(
    connected: Client,
    roomId: String? = null,
    exclude: Set<String> = emptySet(),
) {
    reset(if (roomId == null) "New group" else "Add members")
    // A name field appears only when a new group is being created.
    val nameInput = if (roomId == null) field("Group name") else null
    screen.addView(text("Choose mutual contacts. Members can see each other's names and Matrix IDs. Group names are not encrypted.", 14f))
    // The selected IDs live outside the checkboxes, so a selection survives each search re-render,
    // and the linked set keeps the order in which contacts were picked.
    val selected = linkedSetOf<String>()
    val counter = section("Selected · 0")
    screen.addView(counter)
    val list = stack()
    groupScreen = list
    // friends stays null until contacts load, and renderChoices returns early on null, so typing
    // before then draws nothing.
    var friends: DirectoryIndex? = null
    val search = directorySearch("Search members") { renderChoices(friends, list, selected, counter, it) }
    screen.addView(search)
    screen.addView(list)
    val footer = stack().apply { setPadding(dp(18), dp(6), dp(18), 0) }
    bottom.addView(footer)
    action(if (roomId == null) "Create group" else "Send invitations", footer, true) {
        val group = nameInput?.text?.toString()?.trim().orEmpty()
        // The name is trimmed first, so a name made only of spaces has length 0 and is rejected.
        if (nameInput != null && group.length !in 1..80) throw IdentityFailure("Enter a group name of up to 80 characters.")
        val recipients = selected.toList()
        if (recipients.isEmpty()) throw IdentityFailure("Select at least one contact.")
        if (!recipients.all { allowedGroupPeer(connected, it) }) throw IdentityFailure("A selected contact is no longer available.")
        // The checks above suspend, so the user may have left the screen in the meantime. In that
        // case nothing is sent.
        if (groupScreen != list) return@action
        if (roomId == null) connected.createPrivateGroup(group, recipients).let {
            // A newly created room is opened only if this screen is still live. Otherwise its
            // handle is closed.
            if (groupScreen == list) open(it, connected) else it.close()
        }
        else {
            var sent = 0
            checkNotNull(connected.getRoom(roomId)).use { room ->
                val current = room.roster(); check(current.invite)
                // Skips contacts who are already members or invitees and contacts who are now
                // blocked.
                recipients.filterNot { id -> current.members.any { it.id == id } }
                    .filterNot { blocked.contains(it) }.forEach {
                        // A failed invitation only leaves that contact out of the count.
                        try {
                            room.inviteUserById(it)
                            sent++
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so that stopping the coroutine still works.
                            // Other failures are swallowed.
                            throw cancelled
                        } catch (ignored: Exception) {
                        }
                    }
            }
            // Example: 3 selected, 1 already a member and 1 failed invitation gives "Invitations
            // sent: 1 of 3".
            if (groupScreen == list) { groupMembers(connected, roomId); status.text = "Invitations sent: $sent of ${recipients.size}" }
        }
    }
    action("Cancel", footer) { if (roomId == null) inbox(connected) else groupMembers(connected, roomId) }
    // Without contacts permission, a hint is shown and no loading starts.
    if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        list.addView(text("Allow contact access in Contacts first."))
        return
    }
    list.addView(text("Loading contacts…"))
    tasks.launch {
        try {
            val contacts = (ContactSync.synchronize(applicationContext) as? DirectoryResult.Ready)?.contacts
                ?: throw IdentityFailure("Allow access to contacts first.")
            if (groupScreen != list) return@launch
            // Existing members passed in as exclude, and blocked users, are kept out of the
            // choices.
            friends = DirectoryIndex(contacts, exclude + blocked)
            // Uses the current search text so that a query typed during loading is kept.
            renderChoices(friends, list, selected, counter, search.text.toString())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Replaces the loading message, and the screen stays without choices until it is
            // reopened.
            list.removeAllViews()
            list.addView(text("Could not load contacts. Reopen this screen to retry."))
        }
    }
}

private fun MessengerActivity.renderChoices(source: DirectoryIndex?, list: LinearLayout, selected: MutableSet<String>, counter: TextView, query: String) {
    val contacts = source ?: return
    list.removeAllViews()
    contacts.matching(query).forEach { contact ->
        val checkbox = CheckBox(this).apply { contentDescription = "Select ${contact.name}"
            // isChecked is set before the listener is attached, so restoring a checkbox does not
            // change selected.
            buttonTintList = ColorStateList.valueOf(accent); isChecked = selected.contains(contact.matrixId)
            setOnCheckedChangeListener { _, checked ->
                if (checked) selected += contact.matrixId else selected -= contact.matrixId
                counter.text = "Selected · ${selected.size}"
            } }
        // The Matrix ID is shown only when the contact's name is a duplicate, to tell identical
        // names apart. Tapping the row toggles the checkbox.
        list.addView(personRow(contact.name, contact.matrixId.takeIf { contacts.duplicate(contact) }, checkbox).apply { setOnClickListener { checkbox.toggle() } })
    }
    // Tells an empty directory apart from a query with no matches.
    if (list.childCount == 0) list.addView(text(if (contacts.size == 0) "No other mutual contacts available." else "No matching contacts"))
}

/** Render the current membership recomputed from Matrix room state. */
fun MessengerActivity.groupMembers(connected: Client, id: String) {
    reset("Group members")
    action("Back to group") { open(checkNotNull(connected.getRoom(id)), connected) }
    action("All chats") { inbox(connected) }
    val list = stack()
    screen.addView(list)
    // The last drawn roster. Redraws depend on GroupRoster equality.
    var previous: GroupRoster? = null
    groupScreen = list
    tasks.launch {
        // Poll the room every few seconds and redraw only when the roster changed.
        while (groupScreen == list) {
            try {
                val current = checkNotNull(connected.getRoom(id)).use { room ->
                    if (room.membership() != Membership.JOINED) {
                        if (groupScreen == list) inbox(connected)
                        return@launch
                    }
                    room.roster()
                }
                // getRoom and roster suspend, so the screen is checked again before drawing.
                if (groupScreen != list) return@launch
                if (current != previous) {
                    previous = current
                    list.removeAllViews()
                    if (current.invite) action("Add members", list) {
                        rosterPicker(this@groupMembers, connected, id, current)
                    }
                    list.addView(section("Members and invitations · ${current.members.size}"))
                    current.members.forEach { member ->
                        val you = member.id == current.me.id
                        list.addView(personRow("${member.name}${if (you) " (you)" else ""}", member.role))
                        // Actions are offered only on members whose power level is below your own.
                        if (!you && member.level < current.me.level) {
                            buildList {
                                // Only a level-100 user may promote or demote a joined member
                                // below 100. Example: a member at 50 gets "Make member", which
                                // sets level 0, and a member at 0 gets "Make admin", which sets
                                // level 50.
                                if (current.me.level >= 100L && !member.invited && member.level < 100L)
                                    add(if (member.level >= 50L) "Make member" else "Make admin")
                                // Removal needs the kick permission and a member below 50. For an
                                // invitee, the same kickUser call withdraws the invitation.
                                if (current.kick && member.level < 50L) add(if (member.invited) "Cancel invitation" else "Remove")
                            }.forEach { label -> action(label, list) {
                                // The next poll redraws the list once the change is in the room.
                                confirmMemberChange(this@groupMembers, label, member, connected, id, list)
                            } }
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Errors do not end the loop, so the next cycle retries.
                if (groupScreen == list) status.text = "Could not load members. Retrying…"
            }
            // Waits 3 seconds between polls.
            delay(3_000)
        }
    }
}
