/*
 * Stand-in for the machines behind https://chat.messenger.example, https://homeserver.example and
 * https://updates.example: one HTTPS server in this JVM on port 443 of the loopback address, which
 * hands each request to the identity service stand-in or the update service stand-in by its Host
 * header (all three names point here through the hosts file, so they can only share the port this
 * way). start() is idempotent; IdentityService.start() and UpdateService.start() call it.
 *
 * Names and trust are settings (surefire's argLine and the start pass them to the JVM):
 * -Djdk.net.hosts.file=stubs/hosts.txt maps the three names to this machine, and
 * -Djavax.net.ssl.trustStore=stubs/trust.p12 (password changeit) trusts the certificate of the key
 * store stubs/server.p12, found beside the trust store. Both stores were made once with keytool:
 *   keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass changeit -alias tls \
 *     -keyalg EC -groupname secp256r1 -dname "CN=Stand-in services" -validity 36500 \
 *     -ext "SAN=dns:chat.messenger.example,dns:homeserver.example,dns:updates.example"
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

    /** The stand-ins' key store: -Dstandin.keystore, or server.p12 beside the trust store. */
    internal val keyStore: KeyStore by lazy {
        val path = System.getProperty("standin.keystore")
            ?: File(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/trust.p12").resolveSibling("server.p12").path
        KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, PASSWORD) } }
    }

    internal val PASSWORD = "changeit".toCharArray()

    @Synchronized
    fun start() {
        if (server != null) return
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

    private fun dispatch(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        try {
            when (host) {
                "chat.messenger.example", "homeserver.example" -> IdentityService.handle(exchange)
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
