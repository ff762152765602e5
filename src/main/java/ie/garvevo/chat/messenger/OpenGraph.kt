/*
 * Builds link preview cards. links pulls up to three acceptable https URLs from message text. load
 * fetches one page and turns its Open Graph or fallback metadata into a LinkCard with an optional
 * downscaled image. All requests share one client whose DNS admits only public addresses, and
 * fetch follows redirects itself so allowed rechecks every hop. A semaphore lets at most two loads
 * run at once.
 */
package ie.garvevo.chat.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.math.max
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

object OpenGraph {
    private val pattern = Regex("(?i)\\bhttps://[^\\s<>\"']+")
    /**
     * Proxying and automatic redirects are off, so the DNS check applies to the real target and
     * fetch can vet each redirect. Each call must finish within seven seconds.
     */
    private val http = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .callTimeout(7, TimeUnit.SECONDS)
        // Only resolve hosts whose every address is public
        .dns(object : Dns { override fun lookup(hostname: String) =
            Dns.SYSTEM.lookup(hostname).apply { require(isNotEmpty() && all(::publicAddress)) }
        })
        .build()
    private val slots = Semaphore(2)

    fun links(text: String) = pattern.findAll(text)
        .mapNotNull { it.value.trimEnd('.', ',', '!', '?', ';', ':', ')', ']').takeIf { url -> url.length <= 2048 }?.toHttpUrlOrNull() }
        .filter(::allowed).distinct().take(3).toList()

    private fun allowed(url: HttpUrl) = url.isHttps && url.port == 443 && url.username.isEmpty() && url.password.isEmpty() &&
        url.host.contains('.') && url.host.any(Char::isLetter) && !url.host.endsWith(".") && !url.host.endsWith(".local")

    fun publicAddress(address: InetAddress): Boolean = !address.isAnyLocalAddress && !address.isLoopbackAddress &&
        !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isMulticastAddress &&
        address.address.map { it.toInt() and 255 }.let { bytes ->
            when (bytes.size) { 4 -> !(bytes[0] == 0 || bytes[0] >= 224 || bytes[0] == 100 && bytes[1] in 64..127 ||
                    bytes[0] == 198 && bytes[1] in 18..19 || bytes[0] == 192 && bytes[1] == 0)
                // Global unicast, less 6to4 (2002::/16), the IETF's 2001::/23 and 2001:db8::/32
                16 -> bytes[0] in 32..63 && !(bytes[0] == 32 && (bytes[1] == 2 ||
                    bytes[1] == 1 && (bytes[2] < 2 || bytes[2] == 13 && bytes[3] == 184))); else -> false
            }
        }

    private fun fetch(start: HttpUrl, image: Boolean): Pair<HttpUrl, ByteArray> {
        var current = start
        // Only three requests are made, so a redirect on the third one ends the loop and throws.
        repeat(3) {
            require(allowed(current))
            http.newCall(Request.Builder().url(current).build()).execute().use { response ->
                if (response.isRedirect) {
                    // A relative Location resolves against the current URL, and a missing one
                    // throws.
                    current = requireNotNull(response.header("Location")?.let { current.resolve(it) })
                    return@repeat
                }
                require(response.isSuccessful)
                val body = requireNotNull(response.body)
                val type = body.contentType()?.let { "${it.type}/${it.subtype}" }
                require(if (image) type in listOf("image/jpeg", "image/png", "image/webp") else type == "text/html")
                val limit = if (image) 1_500_000L else 256_000L
                // peekBody reads at most limit + 1 bytes, so an oversized image shows as one extra
                // byte and is rejected, while HTML is simply cut there.
                val bytes = response.peekBody(limit + 1).bytes()
                require(!image || bytes.size <= limit)
                return current to bytes
            }
        }
        throw IllegalStateException("Redirect limit")
    }

    fun thumbnail(data: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // A failed bounds decode or a side over 8192 pixels returns null before any pixels are
        // allocated.
        if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) return null
        var sample = 1
        // The sample size doubles until the longer side is at most 512: 3000x2000 goes 1, 2, 4, 8
        // and decodes at 375x250.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
        return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun parse(url: HttpUrl, html: String, image: (HttpUrl) -> Bitmap?): LinkCard {
        val document = Jsoup.parse(html, url.toString())
        fun meta(name: String) = document.selectFirst("meta[property=$name],meta[name=$name]")?.attr("content")?.trim().orEmpty()
        val title = (meta("og:title").ifBlank { document.title() }).clean().take(120)
        val description = meta("og:description").ifBlank { meta("description") }.clean().take(240)
        val thumbnailUrl = meta("og:image").takeIf(String::isNotBlank)?.let(url::resolve)?.takeIf(::allowed)
        // Checking here, before the image call, skips downloads for pages with nothing to show.
        // The second check covers an image that then failed.
        require(title.isNotEmpty() || description.isNotEmpty() || thumbnailUrl != null)
        val thumbnail = thumbnailUrl?.let(image)
        require(title.isNotEmpty() || description.isNotEmpty() || thumbnail != null)
        return LinkCard(title.ifBlank { url.host }, description, thumbnail)
    }

    /**
     * Runs of control, format and whitespace characters collapse to single spaces.
     */
    private fun String.clean() = replace(Regex("[\\p{Cc}\\p{Cf}\\s]+"), " ").trim()

    suspend fun load(url: HttpUrl): LinkCard = withContext(Dispatchers.IO) {
        slots.withPermit {
            val (base, html) = fetch(url, false)
            // The body is always decoded as UTF-8, whatever charset the response declares.
            parse(base, html.toString(Charsets.UTF_8)) {
                try {
                    // Image failures become null so the card survives, while page errors still
                    // propagate from load.
                    fetch(it, true).second.let(::thumbnail)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}
