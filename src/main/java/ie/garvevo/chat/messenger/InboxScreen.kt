/*
 * Builds the messenger's main screen for one of four tabs and fills the chat list from the
 * client's rooms. inbox rebuilds the screen and adds the bottom bar. Settings, calls and contacts
 * each fill their own panel and return early, while chats installs an InboxPanel and launches
 * listRooms. listRooms groups joined, encrypted rooms by direct peer, keeps one room per peer and
 * submits the entries. It then starts a throttled background refresh whose avatars and presence
 * feed the next listing. Panels are stored in inboxState and directoryState so later async work
 * can check whether its panel is still the live one.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import ie.garvevo.chat.messenger.MessengerActivity.Tab
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.TimelineItemContent
import uniffi.matrix_sdk_base.EncryptionState

/**
 * Every call rebuilds the whole screen through reset, so switching tabs or using the compose
 * shortcut just calls inbox again with another tab.
 */
internal fun MessengerActivity.inbox(connected: Client, selected: Tab = Tab.CHATS) {
    reset(selected.title, selected == Tab.CHATS)
    if (selected == Tab.CHATS) {
        // The cast relies on the screen's first child being a LinearLayout header once reset has
        // run.
        val header = screen.getChildAt(0) as LinearLayout
        val compose = ImageView(this)
        compose.contentDescription = "New conversation"
        compose.setImageResource(R.drawable.ic_compose)
        compose.setColorFilter(canvas)
        compose.background = rounded(accent, 24)
        compose.setPadding(dp(13), dp(13), dp(13), dp(13))
        compose.setOnClickListener {
            // Without a cookie the button goes straight to the contacts tab. With one, a dialog
            // maps choice 0 to contacts and any other choice to the group picker, which is
            // launched on tasks.
            if (!identity.hasCookie) inbox(connected, Tab.CONTACTS)
            else AlertDialog.Builder(this)
                .setTitle("New conversation")
                .setItems(arrayOf("Choose a contact", "New group")) { _, choice ->
                    if (choice == 0) inbox(connected, Tab.CONTACTS) else tasks.launch { groupPicker(connected) }
                }.show()
        }
        header.addView(compose, LinearLayout.LayoutParams(dp(48), dp(48)))
    }
    // The bar is added before the per-tab branches, so tabs that return early still get
    // navigation.
    navigation(connected, selected)
    if (selected == Tab.SETTINGS) { settings(connected); return }
    if (selected == Tab.CALLS) {
        val hint = text("Tap a mutual contact to start an encrypted audio call.", 14f)
        hint.setTextColor(muted)
        screen.addView(hint)
        val calls = stack()
        calls.tag = "calls"
        screen.addView(calls)
        // The calls tab reuses the contact directory, tagged "calls" and registered as the
        // contacts panel, so the directory renders into it.
        directoryState.contactsPanel = calls
        showContactDirectory(connected, calls)
        return
    }
    if (selected == Tab.CONTACTS) {
        if (identity.hasCookie) action("New group", primary = true) {
            groupPicker(connected)
        }
        val contacts = stack()
        screen.addView(contacts)
        directoryState.contactsPanel = contacts
        showContactDirectory(connected, contacts)
        action("Choose a contact") {
            // If no app handles the phone-number pick intent, it falls back to the manual number
            // dialog.
            try { @Suppress("DEPRECATION") startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), MessengerActivity.CONTACT_REQUEST) }
            catch (_: ActivityNotFoundException) { contactDialog(connected) }
        }
        action("Enter a contact number") { contactDialog(connected) }
        // The watch panel is added after the action buttons, and watchAvailability runs only once
        // the panel exists.
        directoryState.watchPanel = stack().also { screen.addView(it) }
        watchAvailability()
        return
    }
    val rooms = InboxPanel(
        this,
        palette,
        { entry -> tasks.launch { listRoomsPreview(connected, entry) } },
        { entry -> tasks.launch { listRoomsOpen(connected, entry) } },
        media::inboxPhoto,
    )
    if (identity.hasCookie) groupInvites = stack().also { screen.addView(it) }
    // Clearing checkedAt makes every visible peer due for an avatar and presence check on the
    // first refresh of this panel.
    inboxState.checkedAt.clear()
    // listRooms compares against this reference and discards its result if a later inbox call has
    // replaced the panel.
    inboxState.inboxRooms = rooms
    screen.addView(rooms)
    tasks.launch { listRooms(rooms, connected) }
}

/** Opens a contact by its Matrix ID on the local lab homeserver. */
private fun MessengerActivity.labPeer(connected: Client) {
    val field = EditText(this)
    AlertDialog.Builder(this)
        .setView(field)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val id = field.text.toString().trim()
            // The local part may hold only lowercase letters, digits and underscores, and the
            // server part must match exactly. The contact name is the local part, so "@ann_1:…"
            // gives "ann_1". Other input only sets a status hint.
            if (Regex("@[a-z0-9_]+:safechat-lab\\.test").matches(id)) {
                openContact(connected, Contact(id.substringBefore(':').removePrefix("@"), id))
                return@setPositiveButton
            }
            status.text = "Enter a local Matrix ID."
        }
        .show()
}

internal fun MessengerActivity.navigation(connected: Client, selected: Tab) {
    val bar = LinearLayout(this).apply { setPadding(dp(12), dp(6), dp(12), dp(8)) }
    bottom.addView(bar)
    for (tab in Tab.entries) {
        val button = Button(this)
        button.text = tab.title; button.isAllCaps = false; button.stateListAnimator = null; button.elevation = 0f
        button.isSelected = tab == selected; button.textSize = 12f; button.minimumWidth = 0; button.setPadding(0, dp(6), 0, dp(6))
        // The when is exhaustive over Tab, so adding a tab requires an icon here before the code
        // compiles.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, when (tab) { Tab.CHATS -> R.drawable.ic_chats; Tab.CONTACTS -> R.drawable.ic_contacts; Tab.CALLS -> R.drawable.ic_call; Tab.SETTINGS -> R.drawable.ic_settings }, 0, 0)
        button.compoundDrawableTintList = ColorStateList.valueOf(if (tab == selected) accent else muted)
        button.compoundDrawablePadding = dp(3)
        button.setTextColor(if (tab == selected) accent else muted); button.background = rounded(if (tab == selected) pale else palette.surface, 20)
        // Tapping the current tab does nothing, and any other tab rebuilds the screen through
        // inbox.
        button.setOnClickListener { if (tab != selected) inbox(connected, tab) }
        // Zero width with weight 1 shares the bar's width equally among the tabs.
        bar.addView(button, LinearLayout.LayoutParams(0, dp(60), 1f))
    }
}

/** Sends a status for the peer's newest message, once per latest-event timestamp. */
internal suspend fun MessengerActivity.acknowledgePreview(room: Room, peer: String) {
    try {
        val latest = room.latestEvent()
        // The nested finally blocks destroy the native latest-event and timeline-item objects on
        // every exit, early returns included.
        try {
            if (latest !is LatestEventValue.Remote || latest.sender != peer) return
            // previewSeen maps a room id to the last acknowledged timestamp. The same latest event
            // is sent once, and a newer timestamp triggers another send.
            if (inboxState.previewSeen[room.id()] == latest.timestamp) return
            room.timeline().use { timeline ->
                val eventId = timeline.latestEventId() ?: return
                val item = timeline.getEventTimelineItemByEventId(eventId)
                try {
                    // The sender is checked again on the timeline item because the timeline's
                    // newest event may differ from the room summary. Only message-like content is
                    // acknowledged.
                    if (item.sender != peer || item.content !is TimelineItemContent.MsgLike) return
                    if (blocked.contains(peer)) return
                    withContext(Dispatchers.IO) { identity.live("status", peer, room.id(), delivered = eventId) }
                    // The timestamp is stored only after the call returns, so a failure leaves the
                    // event eligible on the next listing.
                    inboxState.previewSeen[room.id()] = latest.timestamp
                } finally { item.destroy() }
            }
        } finally { latest.destroy() }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, while any other error is dropped
        // silently.
        throw e
    } catch (_: Exception) {
    }
}

internal suspend fun MessengerActivity.listRooms(list: InboxPanel, connected: Client) {
    // The block list is compared with != after the listing, and the whole result is discarded if
    // its content changed meanwhile.
    val blockSnapshot = blocked
    val rooms = connected.rooms()
    val entries = try {
        // Direct rooms are keyed by peer and other rooms by their own id, so only direct rooms
        // with the same peer ever merge.
        val directPairs = rooms
            .filter { it.membership() == Membership.JOINED && it.encryptionState() == EncryptionState.ENCRYPTED }
            .map { (directPeer(it) ?: it.id()) to it }
            .filterNot { (peer, _) -> blocked.contains(peer) }
        val grouped = LinkedHashMap<String, MutableList<Room>>()
        // The LinkedHashMap keeps first-seen order, which becomes entry order. For example, rooms
        // A and B that both have peer @x form one group of two.
        for ((peer, room) in directPairs) grouped.getOrPut(peer) { mutableListOf() }.add(room)
        val built = mutableListOf<InboxEntry>()
        for ((peer, duplicateRooms) in grouped) {
            val best = checkNotNull(preferred(duplicateRooms))
            // The server is asked to reserve a room only for a peer with several rooms and no
            // canonical choice yet, offering best. A null room_id keeps best.
            if (duplicateRooms.size > 1 && !directState.canonical.containsKey(peer) && identity.hasCookie) {
                try {
                    val reserved = withContext(Dispatchers.IO) { identity.live("reserve", peer, best.id()) }
                    if (!reserved.isNull("room_id")) directState.canonical[peer] = reserved.getString("room_id")
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
            val room = duplicateRooms.firstOrNull { it.id() == directState.canonical[peer] } ?: best
            // previewPending.add is false while a task for this room is already pending, which
            // gives at most one acknowledgement per room. Only peers starting with "@" qualify.
            if (resumed && identity.hasCookie && peer.startsWith("@") && inboxState.previewPending.add(room.id())) {
                val id = room.id()
                tasks.launch {
                    try {
                        // previewSlots caps concurrent acknowledgements. Acquiring inside the
                        // outer try still removes the pending id if the task is cancelled while
                        // waiting.
                        inboxState.previewSlots.acquire()
                        try {
                            connected.getRoom(id)?.use { acknowledgePreview(it, peer) }
                        } finally {
                            inboxState.previewSlots.release()
                        }
                    } finally {
                        inboxState.previewPending.remove(id)
                    }
                }
            }
            // Stores the other rooms for the chosen one, so for [A, B] with A chosen it stores
            // [B].
            directState.alternatives[room.id()] = duplicateRooms.map { it.id() }.filter { it != room.id() }
            built += inboxEntry(room, peer, blockSnapshot, vault.hidden(room.id()))
        }
        built
    } finally {
        // Every Room is closed here, so later work reopens rooms by id through getRoom.
        for (room in rooms) room.close()
    }
    if (inboxState.inboxRooms !== list || blockSnapshot != blocked) return
    val activeIds = entries.mapTo(LinkedHashSet()) { it.id }
    // Caches are pruned to the current ids so they do not grow with rooms that have left the list.
    inboxState.checkedAt.keys.retainAll(activeIds)
    inboxState.onlineUntil.keys.retainAll(activeIds)
    inboxState.peerPhotos.keys.retainAll(activeIds)
    // Photos and online flags come from earlier refreshes. A peer is online while its onlineUntil
    // lies in the future.
    list.submit(entries.map { entry ->
        entry.copy(
            peerPhoto = if (entry.group) entry.avatar else inboxState.peerPhotos[entry.id],
            online = (inboxState.onlineUntil[entry.id] ?: 0L) > SystemClock.elapsedRealtime(),
        )
    })
    // Only one refresh runs at a time, and only while the activity is resumed.
    if (resumed && inboxState.inboxRefresh?.isActive != true) {
        inboxState.inboxRefresh = tasks.launch {
            val startedAt = SystemClock.elapsedRealtime()
            // At most three visible peers not checked in the last 15 seconds
            val due = list.visiblePeers()
                .filter { startedAt - (inboxState.checkedAt[it.id] ?: -20_000L) >= 15_000L }
                .sortedBy { inboxState.checkedAt[it.id] ?: 0L }
                .take(3)
            for (entry in due) {
                val peer = entry.peer ?: continue
                // The loop stops if the panel was replaced, the activity paused, or the block list
                // changed.
                if (inboxState.inboxRooms !== list || !resumed || blockSnapshot != blocked) return@launch
                // The check is marked before the network calls, so a failing peer still waits 15
                // seconds.
                inboxState.checkedAt[entry.id] = SystemClock.elapsedRealtime()
                try {
                    val photo = connected.getRoom(entry.id)?.use { it.memberAvatarUrl(peer) }
                    if (photo == null) inboxState.peerPhotos.remove(entry.id) else inboxState.peerPhotos[entry.id] = photo
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
                if (identity.hasCookie) {
                    try {
                        val askedAt = SystemClock.elapsedRealtime()
                        val age = withContext(Dispatchers.IO) { identity.live("presence", peer, entry.id).optInt("age", -1) }
                        // Age is taken as seconds. An age of 10 asked at T marks the peer online
                        // until T + 15000 ms, while 25 or more, or a missing age (-1), clears it.
                        if (age >= 0 && age < 25) inboxState.onlineUntil[entry.id] = askedAt + (25 - age) * 1000L
                        else inboxState.onlineUntil.remove(entry.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        inboxState.onlineUntil.remove(entry.id)
                    }
                }
            }
        }
    }
}
