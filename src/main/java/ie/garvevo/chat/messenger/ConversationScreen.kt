/*
 * Opens a Matrix room as the activity's active conversation and builds its whole screen: a header
 * with avatar, status line, call, search and options icons; a history loader; the timeline; and a
 * composer. The room is checked against the block list and wrapped before any view work, then
 * everything else runs on the main thread. Every asynchronous callback first checks `conversation
 * === opened`, so callbacks from a conversation that has since been replaced do nothing. Snapshots
 * from `opened.receive` flow into `renderSnapshot`, which filters them into `shown`, rebuilds the
 * bubbles and calls `updateTicks`. The sync loop of `syncConversation` and the typing watcher feed
 * the same `updateTicks` and header label.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.Room

// ================================================================================================
// Chat
// ================================================================================================

@Throws(IdentityFailure::class, ClientException::class)
suspend fun MessengerActivity.open(
    room: Room,
    connected: Client,
    contact: Contact? = null,
    archived: Boolean = false,
) {
    // The id is read once up front, so later closures use a plain string rather than calling into
    // the room again.
    val roomId = room.id()
    // An explicit contact's id takes priority over the room's direct peer; `peer` is null when
    // neither yields one.
    val peer = contact?.matrixId ?: directPeer(room)
    // A room counts as a group only when no peer was found and the room is not flagged direct, so
    // a direct room without a resolvable peer gets neither group nor peer-only features.
    val group = peer == null && !room.isDirect()
    // The handle is closed here because ownership has not yet passed to `PrivateRoom`, and the
    // caller receives the exception instead of a screen.
    if (peer in blocked) {
        room.close()
        throw IdentityFailure("Unblock this contact in Settings first.")
    }
    // The title falls back from the contact name to the room display name and then to a fixed
    // label.
    val title = contact?.name ?: room.displayName() ?: "Conversation"
    // Close the SDK handle if wrapping it fails.
    val opened = try {
        PrivateRoom.open(room)
    } catch (error: Exception) {
        room.close()
        throw error
    }
    // All work below touches views and activity fields, so it runs on Main. The previous
    // conversation's typing notice is stopped, and its handle is closed before it is replaced.
    withContext(Dispatchers.Main) {
            stopTyping?.invoke()
            stopTyping = null
            conversation?.close()
            // The block list may have changed while the room was being opened.
            if (peer in blocked) {
                // The newly wrapped handle never becomes `conversation`, so it is closed here, the
                // closed previous one is let go, and the caller receives the exception.
                conversation = null
                opened.close()
                throw IdentityFailure("Unblock this contact in Settings first.")
            }
            // Assigning `conversation` is what makes the `=== opened` checks in later callbacks
            // succeed for this screen only.
            conversation = opened
            currentPeer = peer
            reset(title, true, false)
            // Marks this room as visible only while the activity is resumed; `renderSnapshot`
            // compares against it before ringing.
            if (resumed) BackgroundNotifications.visibleRoom = roomId

            // ===================================================================== Thread header
            val thread = LinearLayout(this@open).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(4), dp(6), dp(4), dp(6))
            }
            chatBar.addView(thread)
            // Teardown follows the same order as entering: the typing notice, then media, then the
            // handle. The fields are cleared before `inbox` runs, so pending callbacks fail their
            // identity check.
            leaveChat = {
                stopTyping?.invoke()
                stopTyping = null
                media.stop()
                conversation?.close()
                conversation = null
                currentPeer = null
                inbox(connected)
            }
            val back = chatIcon(R.drawable.ic_chat_back, "Back to conversations").apply {
                setOnClickListener {
                    // The soft keyboard is hidden before the conversation views are replaced.
                    getSystemService(InputMethodManager::class.java)
                        .hideSoftInputFromWindow(windowToken, 0)
                    leaveChat?.invoke()
                }
            }
            thread.addView(back)
            val avatarImage = ImageView(this@open).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(pale, 24)
                clipToOutline = true
            }
            // The initial is added first and the image second, so a loaded avatar draws over the
            // letter. While no avatar has loaded, the letter shows through.
            val avatar = FrameLayout(this@open).apply {
                // Takes the first character of the title in upper case, so "anna" gives "A".
                val initials = title.take(1).uppercase()
                val fallback = text(initials, 17f).apply {
                    background = rounded(pale, 24)
                    gravity = Gravity.CENTER
                    setTextColor(accent)
                }
                addView(fallback, FrameLayout.LayoutParams(-1, -1))
                addView(avatarImage, FrameLayout.LayoutParams(-1, -1))
            }
            thread.addView(avatar, LinearLayout.LayoutParams(dp(42), dp(42)))
            // The URL lambda uses the peer's member avatar when a peer is known. The room avatar
            // is used whenever the left side of the elvis is null, which includes a null peer.
            media.avatar(avatarImage) { peer?.let { room.memberAvatarUrl(it) } ?: room.avatarUrl() }
            // This label is also the fallback text for the status line when no presence or
            // typing state applies.
            val roomSecurity = if (archived) "Read only" else "End-to-end encrypted"
            val security = text(roomSecurity, 12f).apply {
                setTextColor(accent)
                setPadding(0, 0, 0, 0)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val titleBlock = stack().apply {
                setPadding(dp(10), 0, 0, 0)
                addView(text(title, 18f).apply {
                    typeface = palette.heading
                    setPadding(0, 0, 0, 0)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(security)
            }
            thread.addView(titleBlock, LinearLayout.LayoutParams(0, -2, 1f))
            // Actions are collected now and run later from the options sheet. Each action is a
            // suspend lambda, so it can call room APIs.
            val actions = mutableListOf<Pair<String, suspend () -> Unit>>()
            fun option(label: String, run: suspend () -> Unit) {
                actions.add(label to run)
            }
            if (group) {
                option("Group members") { closeAndShowGroupMembers(this@open, connected, roomId) }
            }
            if (peer != null && !archived) {
                option("Block user") { confirmPeerBlock(this@open, connected, peer, title) }
            }
            // Alternates are numbered from 1, so two earlier rooms give "Earlier conversation 1"
            // and "Earlier conversation 2", both opened read-only.
            directState.alternatives[roomId].orEmpty().forEachIndexed { index, alternate ->
                option("Earlier conversation ${index + 1} · read only") {
                    openPreviousRoom(this@open, connected, alternate, contact)
                }
            }
            // This button also holds the history-loading state: it is disabled while loading or
            // after the start is reached, and the search dialog reads its text and enabled flag.
            val older = control("Load earlier messages").apply {
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                textSize = 13f
                screen.addView(this)
            }
            // Becomes true on the first request and stays true; it is read only by the automatic
            // first load at the end, so that load is skipped once any request was made.
            val requestedHistory = Ref.BooleanRef()
            older.setOnClickListener { requestHistory(this@open, opened, older, requestedHistory) }
            // Set while a pre-draw listener is pending, so several snapshots rendered before one
            // frame register only one scroll restore; the sync loop marks nothing read meanwhile.
            val anchoring = Ref.BooleanRef()
            val placeholder = text("Start the conversation", 15f).apply {
                setTextColor(muted)
                gravity = Gravity.CENTER
                visibility = View.GONE
            }
            screen.addView(placeholder)
            val messages = stack()
            screen.addView(messages)
            // The banner starts empty; `QueuedStatusLoop` fills it asynchronously.
            val banner = text("", 13f)
            screen.addView(banner)
            tasks.launch {
                QueuedStatusLoop(this@open, opened, group, room, connected, banner, roomId).run()
            }

            // ===================================================================== Composer
            val bar = LinearLayout(this@open).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(6), dp(12), dp(8))
            }
            // For archived rooms the composer is built but never attached, so its listeners exist
            // while nothing can be typed or sent.
            if (!archived) bottom.addView(bar)
            val field = editField("Message").apply {
                setSingleLine(false)
                maxLines = 4
            }
            bar.addView(chatIcon(R.drawable.ic_chat_attach, "Attach media").apply {
                setOnClickListener { media.menu() }
            })
            val emojiButton = chatIcon(R.drawable.ic_chat_smile, "Emoji").apply {
                setOnClickListener { showEmojiPicker(field) }
            }
            bar.addView(emojiButton)
            field.background = rounded(canvas, 22)
            bar.addView(field, LinearLayout.LayoutParams(0, -2, 1f))
            // Whitespace-only input sends nothing. Clearing the field after the send makes the text
            // watchers swap back to the microphone and stop the typing notice.
            val sendButton = action("Send", bar, true) {
                sendMessage(field, this@open, peer, opened, group, room, roomId)
            }.apply {
                // Icon-only button; the label stays available to accessibility services.
                contentDescription = "Send"
                text = ""
                background = rounded(accent, 24)
                layoutParams.width = dp(48)
                setPadding(dp(13), 0, 0, 0)
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_chat_send, 0, 0, 0,
                )
                compoundDrawableTintList = ColorStateList.valueOf(canvas)
            }
            val chatVoice = chatIcon(R.drawable.ic_chat_mic, "Record voice message").apply {
                setColorFilter(canvas)
                background = rounded(accent, 24)
                (layoutParams as LinearLayout.LayoutParams).marginStart = dp(6)
                setOnClickListener { media.recordVoice() }
                bar.addView(this)
            }
            // The microphone shows while the field is empty, the send button once text is typed.
            sendButton.visibility = View.GONE
            // Checks emptiness on every change: an empty field shows the microphone, and any text
            // shows the send button.
            field.addTextChangedListener(SendButtonWatcher(chatVoice, sendButton))
            // One preview loader per conversation, running in the shared `tasks` scope.
            val previews = LinkPreviews(tasks)
            // Only incoming messages stamped at or after this moment can ring, so history already
            // present on open stays silent.
            val openedAt = System.currentTimeMillis()
            // Holds the last event id that was rung for, so repeated snapshots of the same message
            // ring at most once.
            var lastNotified: String? = null
            // The filtered list from the latest render; search, ticks, menus and receipts all read
            // it, and its indices match `ticks`.
            val shown = Ref.ObjectRef<List<Message>>().apply { element = emptyList() }
            // Maps event ids to messages from the latest render, for quote text and menu lookups;
            // pending messages without an event id are absent.
            var byEvent: Map<String, Message> = emptyMap()
            // Set while the search dialog is open so its results follow new renders.
            var onRender: (() -> Unit)? = null

            // =============================================================== Details and search
            if (peer != null && !archived && !group) chatIcon(android.R.drawable.ic_menu_call, "Audio call").apply {
                setOnClickListener { voiceCalls?.dial(roomId, peer, title) }
                thread.addView(this)
            }
            val search = chatIcon(R.drawable.ic_search, "Search conversation").apply {
                contentDescription = "Search conversation"
                setOnClickListener {
                    val panel = stack()
                    val query = editField("Search messages")
                    val summary = text("", 14f)
                    val deeper = control("Search earlier messages")
                    val results = stack()
                    panel.addView(query)
                    panel.addView(summary)
                    panel.addView(deeper)
                    val resultsScroll = ScrollView(this@open)
                    resultsScroll.addView(results)
                    panel.addView(resultsScroll, LinearLayout.LayoutParams(-1, dp(230)))
                    val dialog = AlertDialog.Builder(this@open).setTitle("Search conversation")
                        .setView(panel).setNegativeButton("Close", null).create()
                    // The "earlier" button copies the history button's state at the moment the
                    // dialog opens, including its final or loading label.
                    deeper.isEnabled = older.isEnabled
                    if (!older.isEnabled) {
                        deeper.text = older.text
                    }
                    // Clicks the history button, then polls every 150ms while it shows
                    // "Loading..." and the conversation is unchanged. The dialog then mirrors the
                    // outcome and re-runs the search over the larger list.
                    deeper.setOnClickListener {
                        if (older.isEnabled) {
                            older.performClick()
                            deeper.isEnabled = false
                            tasks.launch {
                                awaitSearchRefresh(dialog, this@open, opened, older, deeper, query, shown, summary, results, messages)
                            }
                        }
                    }
                    query.addTextChangedListener(SearchTextWatcher(query, shown, summary, results, this@open, dialog, messages))
                    // While the dialog is open, every render re-runs the search, so results follow
                    // new messages; dismissing unhooks it.
                    onRender = SearchRefresh(query, shown, summary, results, this@open, dialog, messages)
                    dialog.setOnDismissListener { onRender = null }
                    dialog.show()
                    // The first refresh shows the empty-term summary before anything has been
                    // typed.
                    refreshSearch(query, shown, summary, results, this@open, dialog, messages)
                }
                thread.addView(this)
            }
            thread.addView(chatIcon(R.drawable.ic_chat_more, "Conversation options").apply {
                setOnClickListener {
                    val details = stack().apply {
                        setPadding(dp(16), dp(8), dp(16), dp(16))
                        addView(text("End-to-end encrypted", 14f))
                    }
                    val sheet = AlertDialog.Builder(this@open).setTitle(title).setView(ScrollView(this@open).apply {
                        addView(details)
                    }).setNegativeButton("Close", null).create()
                    // Each action dismisses the sheet and runs only if this conversation is still
                    // the active one.
                    for ((label, run) in actions) {
                        action(label, details) { DismissAndRun(sheet, this@open, opened, run)() }
                    }
                    sheet.show()
                }
            })

            // ===================================================================== Live state
            val deliveredUpTo = Ref.ObjectRef<String?>()
            val readUpTo = Ref.ObjectRef<String?>()
            val presence = Ref.ObjectRef<String?>()
            val typing = Ref.BooleanRef()
            val ticks = mutableListOf<TextView>()
            // One "HH:mm" formatter in the device locale, shared by the time labels.
            val format = SimpleDateFormat("HH:mm", Locale.getDefault())

            // Typing notices and receipts need a single peer, so group rooms skip this whole
            // block.
            if (peer != null) {
                // The callback may arrive off the main thread, so it hops to the UI thread. The
                // header shows "Typing…" while active, then the last presence or the security
                // label.
                opened.watchTyping(peer) { active ->
                    runOnUiThread {
                        if (conversation === opened) {
                            typing.element = active
                            security.text = if (typing.element) "Typing…" else presence.element.orEmpty().ifEmpty { roomSecurity }
                        }
                    }
                }
                // `typingSince` is -1 while no "typing" notice is outstanding; otherwise it holds
                // the elapsed time of the last one sent.
                val typingJob = Ref.ObjectRef<Job?>()
                val typingSince = Ref.LongRef().apply { element = -1L }
                // The mutex lets only one typing call run at a time.
                val notices = Mutex()
                // Exposed so that opening another room, or leaving, can end this room's typing
                // notice.
                stopTyping = StopTyping(typingJob, typingSince, this@open, notices, opened)
                // Tell the peer while typing, and stop once the field is cleared or idle.
                field.addTextChangedListener(TypingWatcher(this@open, typingSince, typingJob, notices, opened))
                // The sync loop marks the newest incoming message read and keeps the peer's read
                // receipt, presence and delivered mark in the header and the ticks.
                val lastRead = Ref.ObjectRef<String?>()
                val acknowledged = Ref.ObjectRef<String?>()
                tasks.launch {
                    syncConversation(
                        archived, this@open, peer, opened, shown, anchoring, lastRead, roomId, readUpTo,
                        acknowledged, presence, deliveredUpTo, security, typing, roomSecurity, ticks, format,
                    )
                }
            }

            // ======================================================================= Timeline
            fun body(message: Message): String = buildString {
                if (group && !message.own) {
                    append(message.senderName).append("\n")
                }
                if (message.deleted) {
                    append("Message deleted")
                } else {
                    val parent = message.parent
                    if (parent != null) {
                        val quoted = if (vault.hidden(roomId).containsKey(parent)) {
                            "Hidden message"
                        } else {
                            byEvent[parent]?.text ?: message.quote ?: "Original unavailable"
                        }
                        append("↪ ").append(quoted.take(100).replace('\n', ' ')).append('\n')
                    }
                    append(message.text)
                    if (message.edited) {
                        append("  · edited")
                    }
                    if (message.reactions.isNotEmpty()) {
                        append('\n').append(message.reactions)
                    }
                }
            }
            // Declared `lateinit` so the lambda can call itself after hiding messages.
            lateinit var renderSnapshot: (List<Message>) -> Unit
            renderSnapshot = { snapshot ->
                runOnUiThread {
                    if (conversation !== opened) return@runOnUiThread
                    val hidden = vault.hidden(roomId)
                    // In groups, messages from blocked senders are dropped; in every room,
                    // messages whose event id is in the hidden set are dropped.
                    shown.element = snapshot.filterNot { message ->
                        group && message.sender in blocked || hidden.containsKey(message.eventId)
                    }
                    // Rings only while this room is visible, for the newest incoming, non-deleted
                    // message received since opening and not rung before; `accept` decides per
                    // event.
                    if (resumed && BackgroundNotifications.visibleRoom == roomId) {
                        val latest = shown.element.lastOrNull { !it.own && !it.deleted && it.eventId != null }
                        if (latest != null && latest.timestamp >= openedAt && latest.eventId != lastNotified) {
                            lastNotified = latest.eventId
                            BackgroundNotifications.ensureChannel(this@open)
                            if (BackgroundNotifications.accept(this@open, roomId, requireNotNull(latest.eventId))) {
                                BackgroundNotifications.ring(this@open)
                            }
                        }
                    }
                    // `putIfAbsent` keeps the first deadline, 3 seconds from now, while any own
                    // message is still retrying automatically.
                    if (shown.element.any { it.own && it.failed && it.state == "Retrying automatically" }) {
                        delivery.stalled.putIfAbsent(roomId, SystemClock.elapsedRealtime() + 3000L)
                    }
                    byEvent = shown.element.mapNotNull { message -> message.eventId?.let { it to message } }.toMap()
                    // Runs before the views are rebuilt; the search rows it builds look up entries
                    // by tag only when tapped.
                    onRender?.invoke()
                    // Keep the reading position across the rebuild, or stay at the end.
                    if (!anchoring.element) {
                        anchoring.element = true
                        // Captures the topmost visible entry and how far its top sits from the
                        // scroll offset. For example, with offset 500 and the anchor's top at 480,
                        // the shift is -20; if the anchor's top is 900 after the rebuild, the view
                        // scrolls to `messages.top` + 920, keeping the same 20px cut off.
                        val atEnd = messages.childCount == 0 || !scroll.canScrollVertically(1)
                        val offset = scroll.scrollY - messages.top
                        val anchor = (0 until messages.childCount).asSequence()
                            .map { messages.getChildAt(it) }
                            .firstOrNull { it.bottom > offset }
                        val anchorTag = anchor?.tag
                        val anchorShift = (anchor?.top ?: 0) - offset
                        // Runs after the new children are laid out but before they are drawn, so
                        // their positions are known. Scrolling to `screen.height` relies on
                        // ScrollView clamping to its maximum to reach the end.
                        OneShotPreDrawListener.add(scroll) {
                            anchoring.element = false
                            if (conversation === opened) {
                                if (atEnd) {
                                    scroll.scrollTo(0, screen.height)
                                } else if (anchorTag != null) {
                                    val target = messages.findViewWithTag<View>(anchorTag)
                                    if (target != null) {
                                        scroll.scrollTo(0, messages.top + target.top - anchorShift)
                                    }
                                }
                            }
                        }
                    }
                    // The placeholder shows only for an empty, non-archived conversation.
                    placeholder.visibility = if (shown.element.isEmpty() && !archived) View.VISIBLE else View.GONE
                    // Every snapshot rebuilds all bubbles, and `ticks` is cleared so that its
                    // indices match `shown` again.
                    messages.removeAllViews()
                    ticks.clear()
                    val today = LocalDate.now()
                    var lastDay: LocalDate? = null
                    for (message in shown.element) {
                        val bodyView = text(body(message))
                        bodyView.setPadding(0, 0, 0, 0)
                        message.media?.let { item ->
                            bodyView.setOnClickListener { media.view(item) }
                        }
                        // Pending own messages (no event id yet, but a transaction) get the
                        // pending menu, which looks up the current copy by transaction when an
                        // action runs. Sent messages get the full menu through `byEvent`. Archived
                        // and deleted messages get no menu.
                        if (!archived && !message.deleted && message.own && message.eventId == null &&
                            message.transaction != null
                        ) {
                            bodyView.setOnLongClickListener {
                                pendingMenu(opened, message) {
                                    shown.element.firstOrNull { candidate ->
                                        candidate.transaction == message.transaction && candidate.eventId == null
                                    }
                                }
                                true
                            }
                        } else if (!archived && !message.deleted && message.eventId != null) {
                            bodyView.setOnLongClickListener {
                                // Batch actions hide the selection and then re-render from
                                // `shown`, so the next filter pass also removes the newly hidden
                                // messages.
                                messageMenu(opened, message, { byEvent[message.eventId] }) { choice ->
                                    batchActions(opened, message, choice, { shown.element }) { selection ->
                                        vault.hide(roomId, selection)
                                        renderSnapshot(shown.element)
                                    }
                                }
                                true
                            }
                        }
                        val bubble = stack()
                        // The bubble and the photo forward long presses to the body view, so a
                        // press anywhere on the bubble opens the same menu.
                        if (bodyView.isLongClickable) {
                            bubble.setOnLongClickListener { bodyView.performLongClick() }
                        }
                        bubble.setPadding(dp(13), dp(9), dp(13), dp(9))
                        // Only media titled "Photo" gets an inline thumbnail; other media stays a
                        // tappable text body.
                        val photo = message.media?.takeIf { it.title == "Photo" && !message.deleted }
                        if (photo != null) {
                            if (group && !message.own) {
                                val sender = text(message.senderName, 14f)
                                sender.setTextColor(accent)
                                sender.setPadding(0, 0, 0, dp(5))
                                bubble.addView(sender, LinearLayout.LayoutParams(-2, -2))
                            }
                            val image = ImageView(this@open)
                            image.contentDescription = "Open photo"
                            image.scaleType = ImageView.ScaleType.CENTER_CROP
                            image.background = rounded(palette.rule, 12)
                            image.clipToOutline = true
                            image.setOnClickListener { media.view(photo) }
                            if (bodyView.isLongClickable) {
                                image.setOnLongClickListener { bodyView.performLongClick() }
                            }
                            // The image is 63% of the display width, capped at 330dp, with a 4:3
                            // frame. For example, a 1080px display gives a width of 680px and a
                            // height of 510px when the cap is not reached.
                            val side = (bubble.resources.displayMetrics.widthPixels * 0.63).toInt()
                                .coerceAtMost(dp(330))
                            bubble.addView(image, LinearLayout.LayoutParams(side, side * 3 / 4))
                            media.thumbnail(image, bodyView, photo)
                        }
                        bubble.addView(bodyView, LinearLayout.LayoutParams(-2, -2))
                        // The body is limited to 79% of the screen width, clamped to 175–420dp;
                        // before the first layout the width is 0, so the 175dp floor applies.
                        bodyView.maxWidth = (screen.width * 0.79).toInt().coerceIn(dp(175), dp(420))
                        if (!message.deleted && message.media == null &&
                            message.text.contains("https://", ignoreCase = true)
                        ) {
                            previews.bind(bubble, message.text, bodyView.maxWidth - dp(26))
                        }
                        val time = text(format.format(Date(message.timestamp)), 11f)
                        time.setPadding(0, dp(3), 0, 0)
                        time.setTextColor(muted)
                        // One time label is added per message, in `shown` order, which keeps the
                        // index alignment that `updateTicks` depends on.
                        ticks.add(time)
                        bubble.addView(time, LinearLayout.LayoutParams(-2, -2).apply {
                            gravity = Gravity.END
                        })
                        val shape = rounded(if (message.own) pale else palette.surface, 18)
                        val round = dp(18).toFloat()
                        val tail = dp(4).toFloat()
                        val bottomRight = if (message.own) tail else round
                        val bottomLeft = if (message.own) round else tail
                        // GradientDrawable takes radii in pairs for top-left, top-right,
                        // bottom-right and bottom-left. Own messages get a small bottom-right
                        // corner and others a small bottom-left, forming the tail.
                        shape.setCornerRadii(
                            floatArrayOf(round, round, round, round, bottomRight, bottomRight, bottomLeft, bottomLeft),
                        )
                        bubble.background = shape
                        val entry = stack()
                        // The tag lets search and the scroll anchor find this entry after later
                        // rebuilds.
                        entry.tag = message.id
                        val day = Instant.ofEpochMilli(message.timestamp).atZone(ZoneId.systemDefault())
                            .toLocalDate()
                        // A divider is added whenever the local day changes from the previous
                        // message: "Today", "Yesterday", or else the day, the English short month
                        // and the year.
                        if (lastDay != day) {
                            val label = when (day) {
                                today -> "Today"
                                today.minusDays(1L) -> "Yesterday"
                                else -> day.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
                            }
                            val divider = text(label, 12f)
                            divider.setTextColor(palette.secondary)
                            divider.setPadding(dp(12), dp(4), dp(12), dp(4))
                            divider.background = rounded(palette.warm, 16)
                            entry.addView(divider, LinearLayout.LayoutParams(-2, -2).apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                bottomMargin = dp(12)
                                topMargin = dp(6)
                            })
                            lastDay = day
                        }
                        entry.addView(bubble, LinearLayout.LayoutParams(-2, -2).apply {
                            gravity = if (message.own) Gravity.END else Gravity.START
                            bottomMargin = dp(7)
                        })
                        messages.addView(entry)
                    }
                    // Runs after `ticks` has been refilled, so the latest receipt state is applied
                    // to the new labels.
                    updateTicks(shown, readUpTo, peer, deliveredUpTo, ticks, format, this@open)
                    scroll.invalidate()
                }
            }
            // Every snapshot from the room goes through the renderer; stale ones are dropped by
            // its identity check.
            opened.receive { snapshot -> renderSnapshot(snapshot) }
            // Launched so the check runs after this setup finishes: if no request has been made
            // and fewer than ten messages have rendered, one page of history is loaded automatically.
            tasks.launch { requestOlderHistory(this@open, opened, requestedHistory, shown, older) }
    }
}

/** Loads one page of older history into the open conversation behind the `older` button. */
internal fun requestHistory(activity: MessengerActivity, opened: PrivateRoom, older: Button, requestedHistory: Ref.BooleanRef) {
    // Ignore requests once another conversation has replaced this one.
    if (activity.conversation === opened && older.isEnabled) {
        requestedHistory.element = true
        older.isEnabled = false
        older.text = "Loading..."
        activity.tasks.launch {
            try {
                // `loadOlder()` runs on IO and returns true when no earlier messages
                // remain; in that case the button stays disabled with its final label.
                val reachedStart = withContext(Dispatchers.IO) { opened.loadOlder() }
                older.text =
                    if (reachedStart) "Beginning of conversation" else "Load earlier messages"
                older.isEnabled = !reachedStart
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                older.text = "Retry loading history"
                older.isEnabled = true
            }
        }
    }
}

/** Lists the loaded messages that match the search dialog's query. */
internal fun refreshSearch(
    query: EditText, shown: Ref.ObjectRef<List<Message>>, summary: TextView, results: LinearLayout,
    activity: MessengerActivity, dialog: AlertDialog, messages: LinearLayout,
) {
    val term = query.text.toString().trim()
    // Results are listed newest first. An empty term matches nothing, and
    // deleted messages are skipped; for example, "lunch" matches "Lunch at
    // one?" because case is ignored.
    val matches = shown.element.asReversed().filter { message ->
        term.isNotEmpty() && !message.deleted &&
            message.text.contains(term, ignoreCase = true)
    }
    summary.text = when {
        term.isEmpty() -> "Search loaded messages"
        matches.size == 1 -> "1 match in loaded messages"
        else -> "${matches.size} matches in loaded messages"
    }
    results.removeAllViews()
    for (message in matches) {
        val row = activity.listRow(message.text)
        row.setOnClickListener {
            dialog.dismiss()
            // Entries are tagged with `message.id` at render time. If the
            // match is no longer among the views, the dialog closes without
            // scrolling; otherwise the row lands 16dp below the top.
            val target = messages.findViewWithTag<View>(message.id)
            if (target != null) {
                activity.scroll.scrollTo(0, messages.top + target.top - activity.dp(16))
            }
        }
        results.addView(row)
    }
}

/** Writes time and sending/receipt state of own messages into their time labels. */
internal fun updateTicks(
    shown: Ref.ObjectRef<List<Message>>, readUpTo: Ref.ObjectRef<String?>, peer: String?,
    deliveredUpTo: Ref.ObjectRef<String?>, ticks: List<TextView>, format: SimpleDateFormat,
    activity: MessengerActivity,
) {
    val read = shown.element.indexOfLast {
        it.eventId != null && (it.eventId == readUpTo.element || peer in it.readers)
    }
    val delivered = shown.element.indexOfLast { it.eventId != null && it.eventId == deliveredUpTo.element }
    var queuedBehindFailure = false
    var retrying = false
    shown.element.forEachIndexed { index, message ->
        if (message.own) {
            val state = when {
                message.eventId == null && message.failed ->
                    if (message.state == "Failed") "Failed · Hold for options" else message.state
                message.eventId == null && queuedBehindFailure ->
                    if (retrying) "Queued · Waiting for retry" else "Queued · Check failed message"
                message.eventId == null -> message.state
                index <= read -> "✓✓ Read"
                index <= delivered -> "✓✓ Delivered"
                else -> message.state
            }
            if (message.failed && message.eventId == null && !queuedBehindFailure) {
                retrying = message.state == "Retrying automatically"
                queuedBehindFailure = true
            }
            // `ticks` holds one label per shown message in the same order; `getOrNull`
            // covers calls made before a render has filled it.
            ticks.getOrNull(index)?.let { tick ->
                tick.text = format.format(Date(message.timestamp)) +
                    (if (message.deleted) "" else "  $state")
                // Time labels of read messages take the accent colour; all others stay
                // muted.
                tick.setTextColor(if (index <= read) activity.accent else activity.muted)
            }
        }
    }
}

/** Sends one typing notice; failures are dropped, because a missed typing notice needs no recovery. */
internal fun notice(activity: MessengerActivity, notices: Mutex, opened: PrivateRoom, active: Boolean) {
    // Started at once, so a stop notice is sent before a leaving screen lets go of its room.
    activity.tasks.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            notices.withLock {
                if (!active || activity.conversation === opened) opened.typing(active)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }
}

/** Cancels the idle timer and sends "not typing" only when a "typing" notice was actually sent. */
internal fun stop(
    typingJob: Ref.ObjectRef<Job?>, typingSince: Ref.LongRef, activity: MessengerActivity,
    notices: Mutex, opened: PrivateRoom,
) {
    typingJob.element?.cancel()
    if (typingSince.element >= 0L) notice(activity, notices, opened, false)
    typingSince.element = -1L
}
