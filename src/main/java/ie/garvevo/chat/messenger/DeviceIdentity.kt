/*
 * Signs client API requests with a per-device P-256 key kept in the Android Keystore, creating it
 * under a fixed alias on first call. The returned object holds the nonce, the public key, the
 * signature and the exact payload text that was signed, so a verifier never re-serializes the
 * JSON.
 */
package ie.garvevo.chat.messenger

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

object DeviceIdentity {
    private const val alias = "safechat.identity.v1"

    @Synchronized
    fun sign(path: String, nonce: String, payload: JSONObject): JSONObject {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Generated only when the alias is missing; @Synchronized stops concurrent calls from
        // racing to create it.
        if (!store.containsAlias(alias)) KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        ).apply {
            initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN
                ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build()
            )
        }.generateKeyPair()
        val data = payload.toString()
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign((store.getKey(alias, null) as PrivateKey))
            // The newline-joined tag, nonce, full path and payload tie the signature to this one
            // request.
            update("safechat-device-v1\n$nonce\n/api/client/$path\n$data".toByteArray())
        }.sign()
        return JSONObject().put("nonce", nonce)
            .put("key", Base64.encodeToString(store.getCertificate(alias).publicKey.encoded, Base64.NO_WRAP))
            .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            .put("data", data)
    }
}
