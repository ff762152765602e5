/*
 * Finds the newest release APK in a JSON directory listing and downloads it into the app cache. It
 * accepts the file only if the package manager reports the same package name, the expected version
 * name, a higher version code and the installed app's exact signer set. availableUpdate reads
 * version numbers from entry names with releaseName and orders them through sortKey.
 * downloadUpdate rebuilds the only URL it allows from the version, streams it to a temporary file,
 * and renames that file onto downloadedUpdate's path only after isSignedUpdate passes.
 */
package ie.garvevo.chat.messenger

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray

/**
 * Each part allows one to six digits, so every part fits in an Int and in sortKey's six-digit
 * fields.
 */
private val releaseName = Regex("""SafeChatAPP-Messenger-Pilot-([0-9]{1,6})\.([0-9]{1,6})\.([0-9]{1,6})\.apk""")

fun availableUpdate(): AppUpdate? {
    val base = URI("https://updates.example")
    if (base.scheme != "https") return null
    val directory = base.resolve("/releases/android/")
    val connection = directory.toURL().openConnection() as HttpURLConnection
    return try {
        // A redirect is not followed, so any 3xx reply fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.useCaches = false
        if (connection.responseCode != 200) throw IOException("Update service unavailable")
        val listing = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
        val installed = "1.3.35".split('.').map(String::toInt)
        val installedCode = sortKey(installed[0], installed[1], installed[2])
        var newest: AppUpdate? = null
        // Starting from the installed key keeps only strictly newer releases, so an equal or older
        // listing gives null.
        var newestCode = installedCode
        for (index in 0 until listing.length()) {
            val entry = listing.optJSONObject(index) ?: continue
            if (entry.optString("type") != "file") continue
            val name = entry.optString("name")
            // matchEntire needs the whole name to match, so names with an extra prefix or suffix
            // are skipped.
            val match = releaseName.matchEntire(name) ?: continue
            val (major, minor, patch) = match.destructured
            val code = sortKey(major.toInt(), minor.toInt(), patch.toInt())
            if (code > newestCode) {
                newestCode = code
                // With 1.3.36 and 1.4.0 listed, 1.4.0 wins because its key 1000004000000 exceeds
                // 1000003000036, whatever the listing order.
                newest = AppUpdate("$major.$minor.$patch", directory.resolve(name).toString())
            }
        }
        newest
    } finally {
        connection.disconnect()
    }
}

fun downloadedUpdate(context: Context): File = File(context.cacheDir, "updates/SafeChatAPP-update.apk")

suspend fun downloadUpdate(context: Context, update: AppUpdate, progress: suspend (Int?) -> Unit) {
    val base = URI("https://updates.example")
    val directory = base.resolve("/releases/android/")
    val source = directory.resolve("SafeChatAPP-Messenger-Pilot-${update.version}.apk")
    // The URL must equal the one rebuilt from the version, and that file name must match
    // releaseName, so any other location or malformed version is refused before connecting.
    if (base.scheme != "https" || URI(update.url) != source || !releaseName.matches(source.path.substringAfterLast('/'))) {
        error("Check failed.")
    }
    val target = downloadedUpdate(context).apply { parentFile?.mkdirs() }
    // The temporary file sits in the target's directory, so the final renameTo stays within one
    // directory.
    val temporary = File.createTempFile("update-partial-", ".apk", target.parentFile)
    val connection = source.toURL().openConnection() as HttpURLConnection
    try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        if (connection.responseCode != 200) throw IOException("Update download unavailable")
        val declared = connection.contentLengthLong
        // contentLengthLong is -1 when the length is unknown, and then only the 512 MiB cap inside
        // the loop limits the size.
        if (declared > 512L * 1024 * 1024) throw IOException("Update is too large")
        var received = 0L
        var reported: Int? = null
        connection.inputStream.use { input ->
            temporary.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checking once per 64 KiB chunk lets coroutine cancellation stop a long
                    // download.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    received += read
                    if (received > 512L * 1024 * 1024 || (declared >= 0 && received > declared)) throw IOException("Unexpected update size")
                    output.write(buffer, 0, read)
                    if (declared > 0) {
                        // 30,000 of 120,000 bytes gives 25, and progress runs only when the
                        // percentage changes. It never runs when the length is unknown.
                        val percent = (received * 100 / declared).toInt()
                        if (percent != reported) {
                            reported = percent
                            progress(percent)
                        }
                    }
                }
            }
        }
        if (declared >= 0 && received != declared) throw IOException("Incomplete update")
        currentCoroutineContext().ensureActive()
        if (!isSignedUpdate(context, temporary, update.version)) throw IOException("Update identity or signature mismatch")
        if (!temporary.renameTo(target)) throw IOException("Could not save update")
    } finally {
        connection.disconnect()
        // After a successful rename nothing is left under the temporary name. After any failure
        // this removes the partial file.
        temporary.delete()
    }
}

fun isSignedUpdate(context: Context, file: File, expectedVersion: String? = null): Boolean {
    val packageManager = context.packageManager
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val candidate = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
    if (candidate.packageName != context.packageName) return false
    if (expectedVersion != null && candidate.versionName != expectedVersion) return false
    val current = packageManager.getPackageInfo(context.packageName, flags)
    val trusted = signaturesOf(current)
    // The isNotEmpty check stops two empty signer sets from matching, and set equality requires
    // exactly the same signers, not merely an overlap.
    return versionCodeOf(candidate) > versionCodeOf(current) && trusted.isNotEmpty() && signaturesOf(candidate) == trusted
}

private fun versionCodeOf(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

/**
 * From Android P the APK's content signers are read from signingInfo, and before that from the
 * deprecated signatures array.
 */
private fun signaturesOf(info: PackageInfo): Set<Signature> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners.orEmpty().toSet()
    else @Suppress("DEPRECATION") info.signatures.orEmpty().toSet()

// Orders versions numerically, giving each of minor and patch six decimal digits.
private fun sortKey(major: Int, minor: Int, patch: Int): Long = ((major * 1_000_000L + minor) * 1_000_000L) + patch
