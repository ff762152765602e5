/*
 * Builds the message-action dialogs for an open PrivateRoom: single and batch deletion,
 * forwarding, pending-message retry or cancel, reactions, edits, replies, partial text copy and an
 * emoji picker. messageMenu sends the forward and delete labels to a caller-supplied batch
 * callback, while batchActions and batchActionsApplyTo handle selections. forwardMessages gathers
 * targets from joined encrypted rooms and directory contacts. Every slow step runs in a coroutine
 * on the activity's tasks and checks again, before and after suspending, that the activity still
 * shows the same PrivateRoom instance and that the messages are unchanged. Cancellation is always
 * rethrown, and any other failure becomes a toast.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import android.widget.EditText
import android.widget.GridLayout
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import uniffi.matrix_sdk_base.EncryptionState

/**
 * Any command other than "Select multiple" applies at once to first alone; only "Select multiple"
 * opens a checklist, whose confirmed subset then goes through the same batchActionsApplyTo path.
 */
internal fun MessengerActivity.batchActions(
    source: PrivateRoom,
    first: Message,
    command: String,
    current: () -> List<Message>,
    hide: (List<Message>) -> Unit,
) {
    // Only messages with an event id that are not deleted can be listed, so entries without an
    // event id never appear in the checklist.
    val visible = current().filter { message -> message.eventId != null && !message.deleted }
    if (command != "Select multiple") {
        batchActionsApplyTo(this, source, current, hide, command, listOf(first))
        return
    }
    // checked runs parallel to visible by index and starts with the opening message ticked.
    val checked = BooleanArray(visible.size) { visible[it].eventId == first.eventId }
    val formatter = SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH)
    // Each label shows the day, month and time, then "You" or the sender, then the first 95
    // characters of the text on a second line.
    val labels = visible.map { message ->
        "${formatter.format(Date(message.timestamp))} · ${
            if (message.own) "You" else message.senderName
        }\n${message.text.take(95)}"
    }.toTypedArray()
    // Both buttons get null listeners so that the positive one can be replaced after show(); the
    // default handler would close the dialog even with nothing ticked.
    val dialog = AlertDialog.Builder(this)
        .setTitle("Select messages")
        .setMultiChoiceItems(labels, checked) { listDialog, index, selected ->
            checked[index] = selected
            (listDialog as AlertDialog).setTitle("Selected · ${checked.count { it }}")
        }
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Actions", null)
        .show()
    // Scrolls to the opening message; if it is not in visible, indexOfFirst gives -1, which is
    // raised to 0.
    dialog.listView.setSelection(visible.indexOfFirst { message ->
        message.eventId == first.eventId
    }.coerceAtLeast(0))
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // The selection comes from the snapshot taken when the dialog opened, which is why
        // batchActionsApplyTo validates it against current() again.
        val selected = visible.filterIndexed { index, _ -> checked[index] }
        if (selected.isEmpty()) {
            batchActionsNote("Select at least one message.")
            return@setOnClickListener
        }
        dialog.dismiss()
        val choices = buildList {
            add("Forward")
            add("Delete for me")
            // Deleting for everyone is offered only when every selected message is the user's own.
            if (selected.all { it.own }) add("Delete for everyone")
        }
        AlertDialog.Builder(this)
            .setTitle("Selected · ${selected.size}")
            .setItems(choices.toTypedArray()) { _, index ->
                batchActionsApplyTo(this, source, current, hide, choices[index], selected)
            }
            .show()
    }
}

/**
 * Runs a Forward, Delete for me or Delete for everyone command on a selection, confirming
 * deletions in a dialog and doing the work in a coroutine.
 */
private fun batchActionsApplyTo(
    activity: MessengerActivity,
    source: PrivateRoom,
    current: () -> List<Message>,
    hide: (List<Message>) -> Unit,
    command: String,
    selected: List<Message>,
) {
    if (!batchActionsValid(activity, source, current, selected)) {
        activity.batchActionsNote("Messages changed. Select again.")
        return
    }
    val ids = selected.map(Message::eventId)
    if (command == "Forward") {
        // The validity lambda is passed on so forwarding can check the selection again after its
        // own asynchronous loading and again before sending.
        activity.forwardMessages(selected) { batchActionsValid(activity, source, current, selected) }
        return
    }
    val redact = command == "Delete for everyone"
    // Repeats the ownership rule because the direct path from batchActions can pass a message that
    // is not the user's own.
    if (redact && selected.any { !it.own }) return
    AlertDialog.Builder(activity)
        .setTitle("$command · ${ids.size}?")
        .setMessage(
            if (redact) "People may already have saved a copy." else "Hide on this device only. Other people keep their copies.",
        )
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete") { _, _ ->
            activity.tasks.launch {
                BatchDeleteAction(selected, redact, hide, activity, source, current).run()
            }
        }
        .show()
}

// The selection is still usable only while the same room is open and every message is unchanged.
internal fun batchActionsValid(
    activity: MessengerActivity,
    source: PrivateRoom,
    current: () -> List<Message>,
    selected: List<Message>,
): Boolean = activity.conversation === source && selected.isNotEmpty() && current().let { now ->
    val lookup = now.associateBy { message -> message.eventId }
    // Each selected message is looked up by event id in the current list and must still exist, not
    // be deleted, and have the same text and media json. The room test uses ===, so a different
    // PrivateRoom object fails even for the same conversation.
    selected.all { message ->
        lookup[message.eventId]?.let { latest ->
            !latest.deleted && latest.text == message.text && latest.media?.json == message.media?.json
        } == true
    }
}

internal fun MessengerActivity.batchActionsNote(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

/**
 * Returns silently when client is null. Otherwise keys and names grow in step, and each name
 * carries a suspend factory, so a target PrivateRoom is opened only after the user confirms a choice.
 */
private fun MessengerActivity.forwardMessages(
    selected: List<Message>,
    valid: () -> Boolean,
) {
    val connected = client ?: return
    tasks.launch {
        try {
            val keys = mutableListOf<String>()
            val names = mutableListOf<Pair<String, suspend () -> PrivateRoom>>()
            // seen removes duplicate people across rooms and contacts, so a peer reachable through
            // several rooms or also in the directory is listed once.
            val seen = linkedSetOf<String>()
            val rooms = connected.rooms()
            // The rooms are closed in finally even if a membership or name query throws; the
            // factories capture only ids, not Room objects.
            try {
                rooms.filter {
                    it.membership() == Membership.JOINED &&
                            it.encryptionState() == EncryptionState.ENCRYPTED
                }.forEach { room ->
                    val peer = directPeer(room)
                    // Skips rooms whose direct peer is blocked, and direct rooms whose peer cannot
                    // be found.
                    if ((peer != null && peer in blocked) || (peer == null && room.isDirect())) return@forEach
                    if (peer != null && !seen.add(peer)) return@forEach
                    val conversationId = room.id()
                    // Rooms without a display name are left out. The key is the peer id for
                    // one-to-one chats and the room id for groups.
                    room.displayName()?.let { title ->
                        keys += peer ?: conversationId
                        names += (if (peer == null) "Group · $title" else title) to
                                suspend { ForwardRoomLookup(connected, conversationId, this@forwardMessages, peer).run() }
                    }
                }
            } finally {
                rooms.forEach(Room::close)
            }
            // Directory contacts are added only when the identity has a cookie and ContactSync
            // allows it.
            if (identity.hasCookie && ContactSync.allowed(this@forwardMessages)) {
                // A failed directory sync only leaves the contacts out.
                val contacts = try {
                    (ContactSync.synchronize(applicationContext) as? DirectoryResult.Ready)?.contacts ?: emptyList()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    emptyList()
                }
                contacts.forEach { contact ->
                    if (contact.matrixId in blocked || !seen.add(contact.matrixId)) return@forEach
                    keys += contact.matrixId
                    names += contact.name to suspend { ForwardPersonChat(this@forwardMessages, connected, contact).run() }
                }
            }
            // If the messages changed while the targets were loading, the function stops without
            // any note.
            if (!valid()) return@launch
            if (names.isEmpty()) {
                forwardMessagesNote("No available chats.")
                return@launch
            }
            val labels = names.map(Pair<String, *>::first)
            // Names shared by several chats get their key appended.
            val display = labels.mapIndexed { index, name ->
                if (labels.count { it == name } > 1) "$name · ${keys[index]}" else name
            }
            AlertDialog.Builder(this@forwardMessages)
                .setTitle("Forward to")
                .setItems(display.toTypedArray()) { _, which ->
                    AlertDialog.Builder(this@forwardMessages)
                        .setTitle("Forward to ${display[which]}?")
                        .setMessage("Send ${selected.size} as new encrypted messages.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Forward") { _, _ ->
                            // The target is resolved only now, after the validity check.
                            tasks.launch { forwardMessages(valid, names, which, this@forwardMessages, selected) }
                        }
                        .show()
                }
                .show()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            forwardMessagesNote("Could not load contacts. Try again.")
        }
    }
}

internal fun MessengerActivity.forwardMessagesNote(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

private fun MessengerActivity.pendingMenuNotifyUser(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

/**
 * Offers retry, forward or cancel for a message still in the send queue. The when branches match
 * the label indexes, so the two must be reordered together.
 */
internal fun MessengerActivity.pendingMenu(
    opened: PrivateRoom,
    message: Message,
    current: () -> Message?,
) {
    val labels = arrayOf("Retry send", "Forward", "Cancel and delete")
    AlertDialog.Builder(this)
        .setTitle(if (message.failed) "Failed to send" else "Pending message")
        .setItems(labels) { _, index ->
            when (index) {
                0 -> pendingAct(opened, current, false)
                // Forwarding stays valid while the same room is open and current() still finds the
                // pending message.
                1 -> forwardMessages(listOf(message)) { conversation === opened && current() != null }
                2 -> AlertDialog.Builder(this)
                    .setTitle("Cancel and delete?")
                    .setMessage("Remove this pending message from the send queue. If already delivered, delete it from the chat instead.")
                    .setNegativeButton("Keep", null)
                    .setPositiveButton("Delete") { _, _ -> pendingAct(opened, current, true) }
                    .show()
            }
        }
        .show()
}

/**
 * check and checkNotNull throw IllegalStateException, which the catch turns into the generic
 * toast. Only a retry also requires an unblocked peer and an existing recipient. pendingAction
 * returning false means the message's state no longer allowed the action.
 */
private fun MessengerActivity.pendingAct(
    source: PrivateRoom,
    current: () -> Message?,
    cancel: Boolean,
) {
    tasks.launch {
        try {
            check(conversation === source)
            val found = checkNotNull(current())
            if (!cancel) {
                check(currentPeer !in blocked && source.hasRecipient())
            }
            val handled = source.pendingAction(found, cancel)
            pendingMenuNotifyUser(
                when {
                    !handled -> "Message state changed. Check the chat."
                    cancel -> "Send cancelled"
                    else -> "Retry requested"
                },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            pendingMenuNotifyUser("Could not change this pending message. Check the chat.")
        }
    }
}

/**
 * The menu is built from the message's properties and dispatched by label text, so the strings
 * here must match those compared below and by the batch callback's receivers.
 */
internal fun MessengerActivity.messageMenu(
    opened: PrivateRoom,
    message: Message,
    current: () -> Message?,
    batch: (String) -> Unit,
) {
    val labels = buildList {
        if (message.media == null) add("Select text")
        if (message.replyable) add("Reply")
        add("React")
        if (message.own && message.editable) add("Edit")
        add("Forward")
        add("Select multiple")
        add("Delete for me")
        if (message.own) add("Delete for everyone")
    }
    AlertDialog.Builder(this)
        .setTitle("Message actions")
        .setItems(labels.toTypedArray()) { _, which ->
            val action = labels[which]
            if (action == "React") {
                // The chosen emoji is passed to messageAct as the input of a "React" action on the
                // current version of the message.
                val reactions = arrayOf("👍", "❤️", "😂", "😮", "😢", "🙏")
                AlertDialog.Builder(this)
                    .setTitle("Tap again to remove your reaction")
                    .setItems(reactions) { _, index ->
                        messageAct(opened, current, message, action, reactions[index])
                    }
                    .show()
                return@setItems
            }
            if (action == "Select text") {
                // Clearing keyListener makes the field read-only while keeping it selectable, so
                // its text always equals message.text and selection offsets index that string.
                val input = editField("Message").apply {
                    setSingleLine(false)
                    maxLines = 10
                    setText(message.text)
                    keyListener = null
                    setTextIsSelectable(true)
                    isFocusableInTouchMode = true
                }
                val dialog = AlertDialog.Builder(this)
                    .setTitle("Select text")
                    .setMessage("Adjust the selection to copy or forward a part of this message.")
                    .setView(input)
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Copy", null)
                    .setPositiveButton("Forward", null)
                    .show()
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    val selected = selection(input, opened, current, message) ?: return@setOnClickListener
                    val clip = ClipData.newPlainText("Fonvi", selected)
                    // On API 33 and later the clip is flagged sensitive, so the system can hide
                    // its content in clipboard previews.
                    if (Build.VERSION.SDK_INT >= 33) clip.description.extras = PersistableBundle().apply {
                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                    }
                    getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                    dialog.dismiss()
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val selected = selection(input, opened, current, message) ?: return@setOnClickListener
                    dialog.dismiss()
                    // Only the selected part is forwarded, in a copy of the message. Forwarding
                    // stays valid while the original's text is unchanged and not deleted.
                    forwardMessages(listOf(message.copy(text = selected))) {
                        conversation === opened && current()?.text == message.text && current()?.deleted == false
                    }
                }
                // Posting delays focus and select-all until the dialog is laid out, so the whole
                // text starts selected.
                input.post { input.requestFocus(); input.selectAll() }
                return@setItems
            }
            // These four labels go to the caller's batch callback, with the label as the command.
            if (action == "Delete for everyone" || action == "Select multiple" ||
                action == "Delete for me" || action == "Forward"
            ) {
                batch(action)
                return@setItems
            }
            // Only Reply and Edit reach this point; Edit prefills the current text.
            val input = editField(if (action == "Edit") "Edit message" else "Your reply").apply {
                setSingleLine(false)
                maxLines = 6
                if (action == "Edit") setText(message.text)
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle(action)
                .setMessage(message.text.take(160))
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(action, null)
                .show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val body = input.text.toString().trim()
                // The trimmed body must be 1 to 4000 characters. Because the button listener
                // replaces the default one, an invalid entry keeps the dialog open with an error.
                if (body.length !in 1..4000) {
                    input.error = "Enter 1 to 4,000 characters"
                    return@setOnClickListener
                }
                messageAct(opened, current, message, action, body)
                dialog.dismiss()
            }
        }
        .show()
}

/**
 * Returns the selected substring, or null with a toast. The selection is valid only if it is
 * non-empty and the message is still present, unchanged and not deleted.
 */
private fun MessengerActivity.selection(
    input: EditText,
    source: PrivateRoom,
    current: () -> Message?,
    message: Message,
): String? {
    // selectionStart can be after selectionEnd when selecting backwards. For example, 8 and 3
    // become start 3 and end 8, a five-character substring. With no selection both are -1, which
    // the start check rejects.
    val start = minOf(input.selectionStart, input.selectionEnd)
    val end = maxOf(input.selectionStart, input.selectionEnd)
    if (start >= 0 && start != end && conversation === source &&
        current()?.text == message.text && current()?.deleted == false
    ) return message.text.substring(start, end)
    Toast.makeText(this, "Select text from an available message.", Toast.LENGTH_SHORT).show()
    return null
}

/**
 * For edits, the message text must still match what the menu showed, so an edit never overwrites a
 * version the user has not seen. change always receives the freshly found message.
 */
private fun MessengerActivity.messageAct(
    source: PrivateRoom,
    current: () -> Message?,
    target: Message,
    action: String,
    input: String = "",
) {
    tasks.launch {
        try {
            check(conversation === source)
            val found = checkNotNull(current())
            if (action == "Edit") check(target.text == found.text)
            source.change(found, action, input)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Toast.makeText(
                this@messageAct,
                "Could not apply this action. Check the message and try again.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}

internal fun MessengerActivity.showEmojiPicker(composer: EditText) {
    val emojis = listOf(
        "😀" to "Grinning face", "😂" to "Laughing", "🙂" to "Smiling face",
        "😉" to "Winking face", "😍" to "Heart eyes", "😎" to "Sunglasses",
        "🤔" to "Thinking", "😢" to "Crying", "😮" to "Surprised",
        "😴" to "Sleeping", "❤️" to "Heart", "👍" to "Thumbs up",
        "👋" to "Wave", "🙏" to "Thank you", "👏" to "Clapping",
        "🎉" to "Celebration", "🔥" to "Fire", "✨" to "Sparkles",
        "✅" to "Check mark", "💯" to "Hundred points",
    )
    // Five columns with zero width and a column weight of 1 share the row equally. dp converts
    // density-independent pixels for padding and sizes.
    val grid = GridLayout(this).apply {
        columnCount = 5
        setPadding(dp(12), dp(6), dp(12), dp(12))
    }
    // The dialog is created before the buttons so their click listeners can dismiss it; it is
    // shown only after the grid is filled.
    val dialog = AlertDialog.Builder(this)
        .setTitle("Emoji")
        .setView(grid)
        .setNegativeButton("Close", null)
        .create()
    emojis.forEach { (emoji, description) ->
        grid.addView(
            control(emoji).apply {
                textSize = 23f
                contentDescription = description
                setOnClickListener {
                    // A missing selection reports -1, which is raised to 0, so the emoji then goes
                    // at the start of the composer.
                    val start = composer.selectionStart.coerceAtLeast(0)
                    val end = composer.selectionEnd.coerceAtLeast(0)
                    // Replaces any selected range with the emoji; when start equals end this is a
                    // plain insertion at the caret.
                    composer.text.replace(minOf(start, end), maxOf(start, end), emoji)
                    // Places the caret after the emoji. length counts UTF-16 units, so a two-unit
                    // emoji such as "😀" moves the caret by two.
                    composer.setSelection(minOf(start, end) + emoji.length)
                    dialog.dismiss()
                }
            },
            GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
                height = dp(52)
                setMargins(dp(2), dp(2), dp(2), dp(2))
            },
        )
    }
    dialog.show()
}
