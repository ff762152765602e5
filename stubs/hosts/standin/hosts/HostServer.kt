/*
 * Stand-in for the machines behind https://homeserver.example and https://updates.example: one
 * HTTPS server in this JVM on port 443 of the loopback address, which hands each request to the
 * identity service stand-in or the update service stand-in by its Host header (both names point
 * here through the hosts file, so they can only share the port this way). start() is idempotent;
 * IdentityService.start() and UpdateService.start() call it. While the device is offline
 * (standin.device.DeviceNetwork) the port is closed, so the app's connections are refused at once.
 *
 * Names and trust are settings (surefire's argLine and the start pass them to the JVM):
 * -Djdk.net.hosts.file=stubs/hosts.txt maps the two names to this machine, and
 * -Djavax.net.ssl.trustStore=stubs/trust.p12 (password changeit) trusts the certificate of the key
 * store stubs/server.p12, found beside the trust store. Both stores were made once with keytool:
 *   keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass changeit -alias tls \
 *     -keyalg EC -groupname secp256r1 -dname "CN=Stand-in services" -validity 36500 \
 *     -ext "SAN=dns:homeserver.example,dns:updates.example"
 *   keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass changeit -alias release \
 *     -keyalg EC -groupname secp256r1 -dname "CN=Fonvi release" -validity 36500
 *   keytool -exportcert -keystore server.p12 -storepass changeit -alias tls -rfc -file tls.pem
 *   keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass changeit \
 *     -alias stand-ins -file tls.pem
 * The "release" entry is the key the installed app is signed with (UpdateService signs with it).
 */
package standin.hosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object HostServer {
    private var server: HttpsServer? = null
    private var started = false
    private var offline = false

    /** The stand-ins' key store: server.p12 beside the trust store. */
    internal val keyStore: KeyStore by lazy {
        val path = File(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/trust.p12").resolveSibling("server.p12")
        KeyStore.getInstance("PKCS12").apply { path.inputStream().use { load(it, PASSWORD) } }
    }

    internal val PASSWORD = "changeit".toCharArray()

    @Synchronized
    fun start() {
        started = true
        if (server != null || offline) return
        val tls = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("tls", keyStore.getKey("tls", PASSWORD), PASSWORD, keyStore.getCertificateChain("tls"))
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(tls, PASSWORD) }.keyManagers, null, null)
        }
        // Each Robolectric sandbox has its own copy of these objects; only the first to start holds the port.
        val created = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64)
        } catch (busy: BindException) {
            throw IllegalStateException("Port 443 is taken (by another sandbox of this JVM, or not allowed to bind)", busy)
        }
        server = created.apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it, "stand-in-services").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { dispatch(it) } }
            start()
        }
    }

    /** Closes the port and its connections while the device is offline; opens it again, if started, once back. */
    @Synchronized
    fun deviceOnline(online: Boolean) {
        offline = !online
        if (online) { if (started) start() } else { server?.stop(0); server = null }
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        try {
            when (host) {
                "homeserver.example" -> IdentityService.handle(exchange)
                "updates.example" -> UpdateService.handle(exchange)
                else -> reply(exchange, 421, "text/plain", "No such host here".toByteArray())
            }
        } catch (error: Exception) {
            System.err.println("[stand-in services] ${exchange.requestURI}: $error")
            reply(exchange, 500, "text/plain", "Internal error".toByteArray())
        }
    }

    internal fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
