/*
 * The Chats list: a vertical LinearLayout with one card per conversation, newest message first.
 * Each card is a personRow (initials badge, name, one-line preview) with the peer photo laid over
 * the badge through photoLoader, an online dot and the time of the shown message. submit keeps the
 * card of an unchanged entry and rebuilds only changed ones, so a listing every few seconds does
 * not reload photos. A tap calls onOpen; onPreview is called once for each new message from the
 * peer that a card shows, so that preview can be acknowledged. visiblePeers names the direct
 * entries whose cards are on screen, for the presence and photo refresh.
 */
package ie.garvevo.chat.messenger

import android.graphics.Outline
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InboxPanel(
    private val activity: MessengerActivity,
    private val palette: Palette,
    private val onPreview: (InboxEntry) -> Unit,
    private val onOpen: (InboxEntry) -> Unit,
    private val photoLoader: suspend (ImageView, String) -> Unit,
) : LinearLayout(activity) {
    private class Card(val entry: InboxEntry, val view: View, val photo: Job?)

    private val cards = LinkedHashMap<String, Card>()
    /** Room id to the time of the last message from the peer already passed to onPreview. */
    private val previewed = HashMap<String, Long>()
    private val empty = activity.text("No conversations yet. Start one from Contacts.", 14f).apply {
        setTextColor(palette.muted)
    }

    init {
        // The empty note is added by submit, so nothing claims "no conversations" before a listing.
        orientation = VERTICAL
    }

    fun submit(entries: List<InboxEntry>) {
        // sortedByDescending is stable, so rooms without a shown message keep their given order.
        val ordered = entries.sortedByDescending { it.time ?: Long.MIN_VALUE }
        val next = LinkedHashMap<String, Card>()
        for (entry in ordered) {
            val old = cards[entry.id]
            next[entry.id] = if (old != null && old.entry == entry) old else activity.card(entry, palette)
        }
        // Replaced and dropped cards stop loading their photos.
        cards.values.filter { next[it.entry.id] !== it }.forEach { it.photo?.cancel() }
        cards.clear()
        cards.putAll(next)
        removeAllViews()
        if (cards.isEmpty()) addView(empty) else cards.values.forEach { addView(it.view) }
        previewed.keys.retainAll(cards.keys)
        for (entry in ordered) {
            val time = entry.time ?: continue
            if (entry.peer == null || !entry.fromPeer || previewed[entry.id] == time) continue
            previewed[entry.id] = time
            onPreview(entry)
        }
    }

    /** Direct entries whose cards are on screen; a card not laid out yet counts as shown. */
    fun visiblePeers(): List<InboxEntry> {
        val area = Rect()
        return cards.values
            .filter { it.entry.peer != null && it.view.isShown && (it.view.isLayoutRequested || it.view.getGlobalVisibleRect(area)) }
            .map { it.entry }
    }

    private fun MessengerActivity.card(entry: InboxEntry, tone: Palette): Card {
        val row = personRow(entry.name, entry.preview)
        row.contentDescription = entry.name
        // personRow holds the initials badge first and the name over the detail second.
        val lines = row.getChildAt(1) as LinearLayout
        for (index in 0 until lines.childCount) (lines.getChildAt(index) as TextView).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        val badge = row.getChildAt(0)
        row.removeViewAt(0)
        val photo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            clipToOutline = true
            visibility = if (entry.peerPhoto == null) View.GONE else View.VISIBLE
        }
        val dot = View(this).apply {
            background = rounded(tone.accent, 6)
            contentDescription = "Online"
            visibility = if (entry.online) View.VISIBLE else View.GONE
        }
        val face = FrameLayout(this).apply {
            addView(badge, FrameLayout.LayoutParams(-1, -1))
            addView(photo, FrameLayout.LayoutParams(-1, -1))
            addView(dot, FrameLayout.LayoutParams(dp(12), dp(12), Gravity.BOTTOM or Gravity.END))
        }
        row.addView(face, 0, LinearLayout.LayoutParams(dp(42), dp(42)))
        entry.time?.let { time ->
            row.addView(text(stamp(time), 12f).apply { setTextColor(tone.muted) },
                LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.TOP })
        }
        row.setOnClickListener { onOpen(entry) }
        // Launched after the card is placed by submit, so the loader finds the view attached.
        val job = entry.peerPhoto?.let { url -> tasks.launch { photoLoader(photo, url) } }
        return Card(entry, row, job)
    }

    /** "14:05" today, "Yesterday", "3 Mar" this year, "3 Mar 2023" before. */
    private fun stamp(time: Long): String {
        val at = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
        val today = LocalDate.now()
        val pattern = when (at.toLocalDate()) {
            today -> "HH:mm"
            today.minusDays(1L) -> return "Yesterday"
            else -> if (at.year == today.year) "d MMM" else "d MMM yyyy"
        }
        return at.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
    }
}
