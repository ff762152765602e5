/*
 * Stand-in for the device's AndroidKeyStore: a JCA provider under that name with a KeyStore and an
 * EC KeyPairGenerator that takes a KeyGenParameterSpec. A generated key is kept under the spec's
 * alias for the life of the JVM, with a self-signed X.509 certificate carrying its public key
 * (subject, serial and validity from the spec). The keys are ordinary EC keys of the JVM's own
 * providers, so the platform's SHA256withECDSA signs with them. install() registers the provider
 * once per JVM, at the end of the provider list as a device has it; the start and the tests call
 * it.
 */
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider private constructor() : Provider(NAME, "1.0", "Stand-in for the device's AndroidKeyStore") {
    private class Entry(val key: PrivateKey, val certificate: Certificate, val created: Date)

    /** The keys by alias; the provider lives as long as the JVM's provider list holds it. */
    private val held = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(held)
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(held)
        })
    }

    private class Store(private val held: Map<String, Entry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "InputStream not supported" }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = held[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineContainsAlias(alias: String) = alias in held
        override fun engineIsKeyEntry(alias: String) = alias in held
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = held.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineSize() = held.size
        // Keys enter only through the generator here; the app imports, deletes and stores none.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not offered by this AndroidKeyStore stand-in")
    }

    private class Generator(private val held: MutableMap<String, Entry>) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("KeyGenParameterSpec required to initialize this KeyPairGenerator")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required to initialize this KeyPairGenerator")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val pair = KeyPairGenerator.getInstance("EC").apply {
                spec.algorithmParameterSpec?.let { initialize(it) } ?: initialize(spec.keySize.takeIf { it > 0 } ?: 256)
            }.generateKeyPair()
            held[spec.keystoreAlias] = Entry(pair.private, certificate(pair, spec), Date())
            return pair
        }

        /** A self-signed X.509 v3 certificate (ecdsa-with-SHA256) for the pair, in DER. */
        private fun certificate(pair: KeyPair, spec: KeyGenParameterSpec): Certificate {
            val algorithm = der(0x30, byteArrayOf(0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02))
            val name = spec.certificateSubject.encoded
            val tbs = der(
                0x30,
                byteArrayOf(0xA0.toByte(), 0x03, 0x02, 0x01, 0x02),
                der(0x02, spec.certificateSerialNumber.toByteArray()),
                algorithm,
                name,
                der(0x30, time(spec.certificateNotBefore), time(spec.certificateNotAfter)),
                name,
                pair.public.encoded,
            )
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs); sign() }
            val bytes = der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0), signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes))
        }

        /** UTCTime for 1950 to 2049, GeneralizedTime otherwise, as X.509 asks. */
        private fun time(date: Date): ByteArray {
            val utc = TimeZone.getTimeZone("UTC")
            val year = Calendar.getInstance(utc).apply { time = date }.get(Calendar.YEAR)
            val short = year in 1950..2049
            val text = SimpleDateFormat(if (short) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'").apply { timeZone = utc }.format(date)
            return der(if (short) 0x17 else 0x18, text.toByteArray(Charsets.US_ASCII))
        }

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            val size = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            val length = if (body.size < 128) byteArrayOf(body.size.toByte()) else byteArrayOf((0x80 or size.size).toByte()) + size
            return byteArrayOf(tag.toByte()) + length + body
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Adds the provider to the JVM's list unless it is there already. One left by another
         * Robolectric sandbox cannot read this sandbox's KeyGenParameterSpec class, so it is
         * replaced, and its keys are taken over through the KeyStore API.
         */
        @JvmStatic fun install() = synchronized(Security::class.java) {
            val present = Security.getProvider(NAME)
            if (present is AndroidKeyStoreProvider) return@synchronized
            val provider = AndroidKeyStoreProvider()
            if (present != null) {
                KeyStore.getInstance(NAME, present).apply { load(null) }.run {
                    aliases().toList().forEach { provider.held[it] = Entry(getKey(it, null) as PrivateKey, getCertificate(it), getCreationDate(it)) }
                }
                Security.removeProvider(NAME)
            }
            Security.addProvider(provider)
        }
    }
}
