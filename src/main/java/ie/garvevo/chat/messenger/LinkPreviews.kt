/*
 * Turns each link found in message text into a card that either shows a cached preview or offers a
 * tap to load one. bind adds one card per link and draws it through render. render registers the
 * card in pending before drawing, so the label reads as loading. A tap then launches
 * OpenGraph.load in scope. cache and pending are shared by the click handler and the coroutine's
 * finally block, which empties pending and redraws every waiting card.
 */
package ie.garvevo.chat.messenger

import android.graphics.Typeface
import android.text.TextUtils
import android.util.LruCache
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

// Link cards under message bubbles, loaded in the background on tap. Cards are cached per URL and
// in-flight loads are shared, so every bubble showing the URL is refreshed when the load ends.
class LinkPreviews(private val scope: CoroutineScope) {
    /**
     * Holds at most 8 cards; an evicted URL shows the load prompt again on its next render.
     */
    private val cache = LruCache<HttpUrl, LinkCard>(8)
    /**
     * A key present here means a load is in flight; its list holds the cards to redraw when it
     * ends.
     */
    private val pending = LinkedHashMap<HttpUrl, MutableList<LinearLayout>>()

    fun bind(parent: LinearLayout, text: String, width: Int) {
        for (url in OpenGraph.links(text)) {
            val card = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
            parent.addView(card, LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Detached cards are pruned only when another card for the same URL joins a running
            // load.
            pending[url]?.let { waiters -> waiters.removeAll { !it.isAttachedToWindow }; waiters += card }
            render(card, url)
        }
    }

    private fun render(card: LinearLayout, url: HttpUrl, retry: Boolean = false) {
        card.removeAllViews()
        val cached = cache[url]
        val loading = pending.containsKey(url)
        val dp = card.resources.displayMetrics.density
        if (cached == null) {
            // With no cache entry, a failed load redrawn with retry set reads, for example, "Retry
            // preview · host"; a cache hit ignores retry.
            label(card, dp, (if (loading) "Loading…" else if (retry) "Retry preview" else "Load preview") + " · ${url.host}", accent = true, lines = 3).apply {
                if (!loading) setOnClickListener {
                    // Ignores repeat taps while a load for this URL is running.
                    if (pending.containsKey(url)) return@setOnClickListener
                    pending[url] = mutableListOf(card)
                    render(card, url)
                    scope.launch {
                        // On failure the cache stays empty. Cancellation is rethrown, but finally
                        // still redraws the waiters.
                        try { cache.put(url, OpenGraph.load(url)) }
                        catch (e: CancellationException) { throw e }
                        catch (_: Exception) { }
                        finally { pending.remove(url)?.forEach { render(it, url, retry = true) } }
                    }
                }
            }
            return
        }
        label(card, dp, url.host, accent = true, lines = 1)
        // The image is 128 dp tall: at density 2 that is 256 px.
        cached.image?.let { image ->
            card.addView(ImageView(card.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(image) }, LinearLayout.LayoutParams.MATCH_PARENT, (128 * dp).toInt())
        }
        label(card, dp, cached.title, accent = true, lines = 2)
        // A blank description adds no label.
        if (cached.description.isNotBlank()) label(card, dp, cached.description, accent = false, lines = 3)
    }

    /**
     * Accent labels are bold 14sp in the accent colour, others 13sp ink. All are ellipsized after
     * the given lines, padded 4dp above and below, and appended to the card in call order.
     */
    private fun label(card: LinearLayout, dp: Float, text: String, accent: Boolean, lines: Int) = TextView(card.context).apply {
        setText(text)
        val palette = Palette.forContext(context)
        setTextColor(if (accent) palette.accent else palette.ink)
        textSize = if (accent) 14f else 13f
        if (accent) setTypeface(typeface, Typeface.BOLD)
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
        val inset = (4 * dp).toInt()
        setPadding(0, inset, 0, inset)
        card.addView(this)
    }
}
