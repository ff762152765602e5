/*
 * Stand-in for the update service at https://updates.example/releases/android/, served by
 * HostServer in this JVM. The directory answers a JSON array of {type, name, size} entries, and each
 * listed SafeChatAPP-Messenger-Pilot-<version>.apk is served with its length. publish() builds a
 * release APK at run time: a ZIP holding a binary AndroidManifest.xml (package, versionCode,
 * versionName, SDK levels, no code) with an APK Signature Scheme v2 block signed by the "release"
 * key of the stand-ins' key store, the key the installed app is taken to have been signed with.
 * installSigner gives the installed package that signer in Robolectric's package manager, as the
 * device would have it; ApkShadows lets the platform's own parser verify the downloaded file.
 */
package standin.hosts

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.PrivateKey
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows

object UpdateService {
    private val releases = LinkedHashMap<String, ByteArray>()

    /** Starts the shared HTTPS server on port 443 (idempotent). */
    fun start(): UpdateService = apply { HostServer.start() }

    /** Builds, signs and lists the release of that version; the version code defaults to a value ordered like the version. */
    @Synchronized
    fun publish(version: String, versionCode: Long = defaultCode(version), packageName: String = "ie.garvevo.chat.messenger") {
        releases["SafeChatAPP-Messenger-Pilot-$version.apk"] = sign(zip(manifest(packageName, versionCode, version)))
    }

    /** The release signer's certificate (DER). */
    fun signerCertificate(): ByteArray = HostServer.keyStore.getCertificate("release").encoded

    /** Gives the installed package the release signer, as the device would have it installed. */
    fun installSigner(context: Context) {
        val info = Shadows.shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.signingInfo = SigningInfo(SigningDetails(arrayOf(Signature(signerCertificate())), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2))
    }

    private fun defaultCode(version: String): Long =
        version.split('.').map(String::toLong).fold(0L) { code, part -> code * 1000 + part }

    internal fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val listing = synchronized(this) { releases.toMap() }
        when {
            exchange.requestMethod != "GET" -> HostServer.reply(exchange, 405, "text/plain", "GET only".toByteArray())
            path == "/releases/android/" -> HostServer.reply(exchange, 200, "application/json", JSONArray(listing.map { (name, apk) ->
                JSONObject().put("type", "file").put("name", name).put("size", apk.size)
            }).toString().toByteArray())
            path.startsWith("/releases/android/") && path.substringAfterLast('/') in listing ->
                HostServer.reply(exchange, 200, "application/vnd.android.package-archive", listing.getValue(path.substringAfterLast('/')))
            else -> HostServer.reply(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    /** Android's binary XML for <manifest><uses-sdk/><application hasCode=false/></manifest>. */
    private fun manifest(packageName: String, versionCode: Long, versionName: String): ByteArray {
        // Attribute names with resource ids come first in the pool, matched by the resource map.
        val ids = intArrayOf(0x0101021b, 0x0101021c, 0x0101020c, 0x01010270, 0x0101000c)
        val strings = listOf("versionCode", "versionName", "minSdkVersion", "targetSdkVersion", "hasCode",
            "android", "http://schemas.android.com/apk/res/android", "package", packageName, versionName,
            "manifest", "uses-sdk", "application")
        fun index(value: String) = strings.indexOf(value)
        val ns = index("http://schemas.android.com/apk/res/android")
        val body = ByteArrayOutputStream()
        fun chunk(type: Int, header: Int, content: ByteArray) {
            body.write(le(2, type)); body.write(le(2, header)); body.write(le(4, 8 + content.size)); body.write(content)
        }
        fun ints(vararg values: Int) = values.fold(ByteArray(0)) { bytes, value -> bytes + le(4, value) }
        // (namespace, name, raw string or -1, type, data); types: 0x03 string, 0x10 int, 0x12 boolean.
        fun element(name: String, attributes: List<IntArray>, close: Boolean) {
            val attrs = attributes.fold(ByteArray(0)) { bytes, (ans, aname, raw, type, data) ->
                bytes + ints(ans, aname, raw) + le(2, 8) + byteArrayOf(0, type.toByte()) + le(4, data)
            }
            chunk(0x0102, 16, ints(1, -1, -1, index(name)) + le(2, 20) + le(2, 20) + le(2, attributes.size) + le(2, 0) + le(2, 0) + le(2, 0) + attrs)
            if (close) chunk(0x0103, 16, ints(1, -1, -1, index(name)))
        }
        val pool = ByteArrayOutputStream()
        val offsets = ByteArrayOutputStream()
        strings.forEach { value ->
            offsets.write(le(4, pool.size()))
            pool.write(le(2, value.length)); value.forEach { pool.write(le(2, it.code)) }; pool.write(le(2, 0))
        }
        while (pool.size() % 4 != 0) pool.write(0)
        chunk(0x0001, 28, ints(strings.size, 0, 0, 28 + offsets.size(), 0) + offsets.toByteArray() + pool.toByteArray())
        chunk(0x0180, 8, ints(*ids))
        chunk(0x0100, 16, ints(1, -1, index("android"), ns))
        element("manifest", listOf(
            intArrayOf(-1, index("package"), index(packageName), 0x03, index(packageName)),
            intArrayOf(ns, index("versionCode"), -1, 0x10, versionCode.toInt()),
            intArrayOf(ns, index("versionName"), index(versionName), 0x03, index(versionName)),
        ), close = false)
        element("uses-sdk", listOf(intArrayOf(ns, index("minSdkVersion"), -1, 0x10, 26), intArrayOf(ns, index("targetSdkVersion"), -1, 0x10, 34)), close = true)
        element("application", listOf(intArrayOf(ns, index("hasCode"), -1, 0x12, 0)), close = true)
        chunk(0x0103, 16, ints(1, -1, -1, index("manifest")))
        chunk(0x0101, 16, ints(1, -1, index("android"), ns))
        val content = body.toByteArray()
        return le(2, 0x0003) + le(2, 8) + le(4, 8 + content.size) + content
    }

    private fun zip(manifest: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 315_532_800_000 })
            zip.write(manifest)
            zip.closeEntry()
        }
    }.toByteArray()

    /** Inserts an APK Signature Scheme v2 block (ECDSA with SHA-256, id 0x0201) before the central directory. */
    private fun sign(apk: ByteArray): ByteArray {
        val eocd = (apk.size - 22 downTo 0).first { ByteBuffer.wrap(apk, it, 4).order(ByteOrder.LITTLE_ENDIAN).int == 0x06054b50 }
        val cd = ByteBuffer.wrap(apk, eocd + 16, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val digest = chunkedDigest(listOf(apk.copyOfRange(0, cd), apk.copyOfRange(cd, eocd), apk.copyOfRange(eocd, apk.size)))
        val certificate = signerCertificate()
        val signedData = prefixed(prefixed(le(4, 0x0201) + prefixed(digest))) + prefixed(prefixed(certificate)) + prefixed(ByteArray(0))
        val signature = java.security.Signature.getInstance("SHA256withECDSA").run {
            initSign(HostServer.keyStore.getKey("release", HostServer.PASSWORD) as PrivateKey)
            update(signedData)
            sign()
        }
        val publicKey = HostServer.keyStore.getCertificate("release").publicKey.encoded
        val signer = prefixed(signedData) + prefixed(prefixed(le(4, 0x0201) + prefixed(signature))) + prefixed(publicKey)
        val value = le(4, 0x7109871a) + prefixed(prefixed(signer))
        val pairs = le(8, value.size.toLong()) + value
        val size = (pairs.size + 8 + 16).toLong()
        val block = le(8, size) + pairs + le(8, size) + "APK Sig Block 42".toByteArray()
        val tail = apk.copyOfRange(eocd, apk.size).also { ByteBuffer.wrap(it, 16, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(cd + block.size) }
        return apk.copyOfRange(0, cd) + block + apk.copyOfRange(cd, eocd) + tail
    }

    /** SHA-256 over 1 MiB chunks of the sections: 0x5a, chunk count, then each chunk's 0xa5-prefixed digest. */
    private fun chunkedDigest(sections: List<ByteArray>): ByteArray {
        val chunks = sections.flatMap { section -> (0 until maxOf(1, (section.size + 0xfffff) / 0x100000)).map { section to it * 0x100000 } }
            .filter { (section, start) -> start < section.size }
        val top = MessageDigest.getInstance("SHA-256")
        top.update(0x5a.toByte()); top.update(le(4, chunks.size))
        chunks.forEach { (section, start) ->
            val length = minOf(0x100000, section.size - start)
            top.update(MessageDigest.getInstance("SHA-256").run { update(0xa5.toByte()); update(le(4, length)); update(section, start, length); digest() })
        }
        return top.digest()
    }

    private fun prefixed(bytes: ByteArray) = le(4, bytes.size) + bytes

    private fun le(width: Int, value: Int): ByteArray = le(width, value.toLong())

    private fun le(width: Int, value: Long): ByteArray = ByteArray(width) { (value shr (8 * it)).toByte() }
}
