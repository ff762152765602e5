/*
 * Wraps a JSON-over-HTTP client API for sign-up, phone verification, pilot activation, account
 * recovery, Matrix session issuance, contact lookup and live messenger actions. Every public
 * method builds a payload and goes through the private request helper. That helper attaches the
 * stored account cookie, signs protected payloads over a fresh server nonce, sends the call, saves
 * any new cookie to the vault, and turns an unexpected status into an IdentityFailure with a
 * user-facing message. The vault cookie is the shared state, so some flows fetch the profile first
 * to make sure one exists. Calls without a payload go out as GET.
 */
package ie.garvevo.chat.messenger

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion

class IdentityApi(
    private val vault: SessionVault,
    private val base: String,
) {
    /**
     * True once the vault holds a cookie; request stores one whenever a response sets a
     * well-formed value.
     */
    val hasCookie: Boolean get() = vault.accountCookie() != null

    /**
     * Gives false when a 200 response carries no profile object; any other status throws instead.
     */
    fun profile(): Boolean =
        request("profile", status = 200).optJSONObject("profile") != null

    /**
     * Returns null unless the activation mode is "otp"; in that mode only "sms" or "whatsapp" are
     * returned, and any other channel throws.
     */
    fun activationChannel(): String? {
        val profile = request("profile", status = 200)
        if (profile.optString("activation_mode") != "otp") return null
        val channel = profile.optString("verification_channel")
        if (channel !in setOf("sms", "whatsapp")) {
            throw IdentityFailure("Phone verification is temporarily unavailable.")
        }
        return channel
    }

    /**
     * Expects 201, not 200; the returned challenge is what checkOtp must send back together with
     * the user's code.
     */
    fun startOtp(name: String, username: String, phone: String, channel: String): String =
        request(
            "verify/start",
            JSONObject().put("name", name).put("username", username)
                .put("phone", phone).put("channel", channel),
            status = 201,
        ).getString("challenge")

    fun checkOtp(challenge: String, code: String) {
        request("verify/check", JSONObject().put("challenge", challenge).put("code", code), 200)
    }

    fun profileDetails(): AccountProfile {
        val profile = request("profile", status = 200).optJSONObject("profile")
            ?: throw IdentityFailure("Sign in first.")
        return AccountProfile(
            profile.getString("name"),
            if (profile.isNull("username")) "" else profile.getString("username"),
        )
    }

    fun editProfile(name: String, username: String) {
        request(
            "profile",
            JSONObject().put("name", name).put("username", username),
            status = 200,
        )
    }

    /**
     * Pilot-activation paths are signed in request, so this call also costs a nonce round trip.
     */
    fun requestPilotCode(name: String, username: String, phone: String, sim: String): JSONObject {
        // Fetching the profile first makes the server issue an account cookie.
        if (!hasCookie) profile()
        return request(
            "pilot-activation/auto",
            JSONObject().put("name", name).put("username", username)
                .put("phone", phone).put("sim", sim),
            status = 200,
        )
    }

    /**
     * Sends an empty object rather than no payload, so the call goes as a signed POST.
     */
    fun pilotCodeStatus(): JSONObject = request("pilot-activation/status", JSONObject(), 200)

    fun redeemPilotCode(code: String) {
        request("pilot-activation/redeem", JSONObject().put("code", code), status = 200)
    }

    fun requestRecovery(phone: String): String {
        // Fetching the profile first makes the server issue an account cookie.
        if (!hasCookie) profile()
        return request(
            "account-recovery/request",
            JSONObject().put("phone", phone),
            status = 200,
        ).getString("reference")
    }

    /**
     * The empty object makes this a signed POST, like the other account-recovery calls.
     */
    fun recoveryStatus(): JSONObject = request("account-recovery/status", JSONObject(), 200)

    fun redeemRecovery(code: String) {
        request("account-recovery/redeem", JSONObject().put("code", code), status = 200)
    }

    /**
     * The session endpoint is signed; the Session is built with no refresh token or OIDC data and
     * uses native sliding sync.
     */
    fun matrixSession(): Session {
        val data = request(
            "messenger/session",
            JSONObject().put("app_version", "1.3.35"),
            status = 200,
        )
        // The reported homeserver must equal base exactly; for example, a trailing slash on only
        // one side fails with IllegalStateException.
        if (data.getString("homeserver_url") != base) error("Check failed.")
        return Session(
            accessToken = data.getString("access_token"),
            refreshToken = null,
            userId = data.getString("user_id"),
            deviceId = data.getString("device_id"),
            homeserverUrl = data.getString("homeserver_url"),
            oidcData = null,
            slidingSyncVersion = SlidingSyncVersion.NATIVE,
        )
    }

    fun contact(phone: String): Contact? =
        findContact(JSONObject().put("phone", phone))

    /**
     * A 404 means no matching contact and yields null; every other failure propagates.
     */
    private fun findContact(payload: JSONObject): Contact? = try {
        val data = request("messenger/contact", payload, 200)
        Contact(data.getString("name"), data.getString("matrix_id"))
    } catch (failure: IdentityFailure) {
        if (failure.status != 404) throw failure
        null
    }

    /**
     * Counts a number as linked only if the profile exists and has a non-null phone starting with
     * "+"; a local-format number gives false.
     */
    fun hasLinkedNumber(): Boolean {
        val phone = request("profile", status = 200).optJSONObject("profile")
            ?.let { if (it.isNull("phone")) null else it.optString("phone") }
        return phone?.startsWith("+") == true
    }

    fun declarePhone(phone: String, sim: String) {
        request(
            "messenger/declare-number",
            JSONObject().put("phone", phone).put("sim", sim),
            status = 200,
        )
    }

    /**
     * Null arguments are left out of the payload, because org.json's put with a null value removes
     * the key.
     */
    fun live(
        action: String,
        peer: String? = null,
        room: String? = null,
        lease: String? = null,
        delivered: String? = null,
    ): JSONObject = request(
        "messenger/live",
        JSONObject().put("action", action).put("matrix_id", peer).put("room", room)
            .put("lease", lease).put("delivered", delivered),
        status = 200,
    )

    /**
     * Uses the same live endpoint, with the action fixed to "callUsage" plus the call id, duration
     * and a finished flag.
     */
    fun reportCall(peer: String, room: String, call: String, seconds: Long, finished: Boolean) {
        request(
            "messenger/live",
            JSONObject().put("action", "callUsage").put("matrix_id", peer)
                .put("room", room).put("call", call)
                .put("seconds", seconds).put("finished", finished),
            status = 200,
        )
    }

    /**
     * A 404 is read as "not allowed" instead of an error.
     */
    fun canChatWith(matrixId: String): Boolean = try {
        request("messenger/peer", JSONObject().put("matrix_id", matrixId), 200).getBoolean("allowed")
    } catch (failure: IdentityFailure) {
        if (failure.status != 404) throw failure
        false
    }

    /**
     * Results follow the order of the server's contacts array, not the order of the input phones.
     */
    fun syncAddressBook(phones: Collection<String>): List<Contact> {
        val array = request(
            "messenger/address-book",
            JSONObject().put("phones", JSONArray(phones)),
            status = 200,
        ).getJSONArray("contacts")
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Contact(item.getString("name"), item.getString("matrix_id"))
        }
    }

    /**
     * Any status other than the expected one throws IdentityFailure carrying that status; a
     * successful body must parse as a JSON object.
     */
    private fun request(path: String, payload: JSONObject? = null, status: Int): JSONObject {
        // Sensitive endpoints need the payload signed with the device identity over a fresh server nonce.
        val protectedRequest = payload != null && (path.startsWith("pilot-activation/") ||
            path.startsWith("account-recovery/") || path == "messenger/session" ||
            path == "messenger/declare-number")
        // The nonce comes from a nested, unsigned call, so recursion stops after one level; each
        // protected call therefore makes two HTTP requests.
        val signed = if (protectedRequest) {
            val nonce = request("identity/challenge", JSONObject(), 200).getString("nonce")
            DeviceIdentity.sign(path, nonce, payload!!)
        } else payload
        val connection = URL("$base/api/client/$path").openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx reply becomes the observed status and fails the status
            // check.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            vault.accountCookie()?.let { connection.setRequestProperty("Cookie", "chat_client=$it") }
            // Only payload-bearing calls are POSTs; without a body the connection stays GET.
            if (signed != null) {
                val body = signed.toString().toByteArray()
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                // The exact byte length is declared, so the body is streamed without buffering.
                connection.setFixedLengthStreamingMode(body.size)
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            // Reading the response code is what actually performs the request.
            val observed = connection.responseCode
            // The cookie is captured before the status check, so even an error response can set
            // it. Only a value of exactly 64 lowercase hex characters, followed by ";" or the end
            // of the header, is saved.
            connection.getHeaderField("Set-Cookie")?.let { cookie ->
                Regex("""^chat_client=([a-f0-9]{64})(?:;|$)""")
                    .find(cookie)?.let { vault.saveAccountCookie(it.groupValues[1]) }
            }
            // The message depends on the status and, for 400 and 409, on the path, so one status
            // can read differently per endpoint.
            if (observed != status) {
                throw IdentityFailure(
                    when (observed) {
                        400 -> when (path) {
                            "profile" -> "Enter a name and a valid username."
                            "verify/start" -> "Check your name, username and international phone number."
                            "verify/check" -> "The code is incorrect or expired."
                            "pilot-activation/auto" -> "Check your name, username and international phone number."
                            "pilot-activation/redeem" -> "The approval has expired. Request a new code."
                            "account-recovery/request" -> "Enter your phone number with its country code."
                            "account-recovery/redeem" -> "The recovery code has expired. Request recovery again."
                            else -> "Check the contact details and try again."
                        }
                        401 -> "Verify your phone number first."
                        403 -> "Access denied. Check your account or contact support."
                        404 -> "That contact is not available in Fonvi."
                        409 -> when (path) {
                            "profile" -> "This username is unavailable."
                            "verify/check" -> "This username or number belongs to an existing account. Try another username or recover your account."
                            "messenger/declare-number" -> "This phone number is unavailable."
                            "pilot-activation/auto" -> "This username or phone number is unavailable."
                            "account-recovery/request" -> "A recovery request is already open on this device."
                            else -> "This device already has an account."
                        }
                        422 -> "The number does not match your available SIM numbers. " +
                            "Choose a SIM or check your entry."
                        426 -> "Update Fonvi to use device protection."
                        429 -> "Too many attempts. Please wait a minute and try again."
                        else -> "This service is temporarily unavailable."
                    },
                    observed,
                )
            }
            // The body is read only after the status matched; a non-object body makes JSONObject
            // throw.
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(text)
        } finally {
            // The connection is released on every path, including thrown failures.
            connection.disconnect()
        }
    }
}
