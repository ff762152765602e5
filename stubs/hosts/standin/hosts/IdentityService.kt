/*
 * Stand-in for the identity service (https://homeserver.example/api/client/..., on the homeserver's
 * origin), served by HostServer in this JVM. It keeps, in memory: clients known by
 * their chat_client cookie (64 lowercase hex, issued by the first profile GET), accounts (name,
 * unique username, unique phone, saved numbers, blocks, Matrix user, bound device key), OTP
 * challenges whose codes it prints on its console as a phone would show them, pilot activation and
 * account recovery requests that an administrator approves through approvePilot/approveRecovery,
 * single-use nonces for signed requests, presence, delivered marks, direct-room reservations with
 * leases, TURN grants and call usage.
 *
 * Protected paths carry {nonce, key, signature, data} made by DeviceIdentity.sign: the signature
 * (SHA256withECDSA over "safechat-device-v1\n$nonce\n/api/client/$path\n$data") must verify with
 * the sent key, the nonce must be one this client was given and not used, and the key must be the
 * one already bound to the client and to its account (account recovery moves an account to the
 * recovering device's key). Contacts follow the mutual rule: two accounts see each other only when
 * each saved the other's number (address-book sync stores the caller's saved numbers), and
 * neither blocked the other. Matrix users are made on the homeserver stand-in at `origin`
 * (https://homeserver.example, the one the app connects to) when the account first asks for a
 * session. Statuses are the ones IdentityApi reads: 400 bad input, 401 no
 * account, 403 refused, 404 unknown contact, 409 taken, 422 SIM mismatch, 426 unsigned, 429 too many
 * attempts.
 */
package standin.hosts

import com.sun.net.httpserver.HttpExchange
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.StandInHomeservers

object IdentityService {
    /** The homeserver reported as homeserver_url, whose stand-in holds the Matrix users. */
    @Volatile var origin = "https://homeserver.example"

    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Account(var name: String, var username: String, var phone: String?) {
        val saved = LinkedHashSet<String>()
        val blocked = HashSet<String>()
        var matrixId: String? = null
        var key: String? = null
        var seenAt = 0L
    }

    private class Client(val cookie: String) {
        var account: Account? = null
        var key: String? = null
        var pilot: Request? = null
        var recovery: Request? = null
    }

    /** A pilot activation (reference null) or recovery request; code is set on approval. */
    private class Request(val reference: String?, val name: String, val username: String, val phone: String) {
        val created = now()
        var code: String? = null
        var approvedAt = 0L
    }

    private class Otp(val client: Client, val name: String, val username: String, val phone: String, val code: String) {
        val expires = now() + 600_000
        var attempts = 0
    }

    private class Reservation {
        var room: String? = null
        var lease: String? = null
        var holder: String? = null
        var leaseExpires = 0L
    }

    private val lock = Any()
    private val rng = SecureRandom()
    private var mode = "otp"
    private var channel: String? = "sms"
    private val clients = HashMap<String, Client>()
    private val accounts = ArrayList<Account>()
    private val nonces = HashMap<String, Pair<Client, Long>>()
    private val otps = HashMap<String, Otp>()
    private val lastCodes = HashMap<String, String>()
    private val preapproved = HashSet<String>()
    private val reservations = HashMap<String, Reservation>()
    private val delivered = HashMap<Pair<String, String>, String>()
    private val usage = LinkedHashMap<String, JSONObject>()
    private val turnSecret = ByteArray(32).also { rng.nextBytes(it) }
    private val phonePattern = Regex("\\+[1-9][0-9]{7,14}")
    private val usernamePattern = Regex("[a-z][a-z0-9_]{2,23}")
    private const val DAY = 86_400_000L

    /** Starts the shared HTTPS server on port 443 (idempotent). */
    fun start(): IdentityService = apply { HostServer.start() }

    /** "otp" with channel "sms" or "whatsapp", or "pilot" (channel ignored). */
    fun setActivationMode(mode: String, channel: String? = null) = synchronized(lock) {
        require(mode == "otp" || mode == "pilot")
        this.mode = mode
        this.channel = if (mode == "otp") channel ?: "sms" else null
    }

    /** The last OTP code sent to that phone, as its owner would read it. */
    fun lastOtp(phone: String): String? = synchronized(lock) { lastCodes[phone] }

    /**
     * Approves the pending pilot activation for that phone and returns its code; without a pending
     * request the phone is approved in advance (its next request gets a code at once) and null is
     * returned.
     */
    fun approvePilot(phone: String): String? = synchronized(lock) {
        val requests = clients.values.mapNotNull { it.pilot }.filter { it.phone == phone && it.code == null }
        if (requests.isEmpty()) { preapproved += phone; return null }
        requests.forEach(::approve)
        requests.last().code
    }

    /** References of the recovery requests waiting for approval. */
    fun pendingRecoveries(): List<String> = synchronized(lock) {
        clients.values.mapNotNull { it.recovery?.takeIf { r -> r.code == null && now() - r.created < DAY }?.reference }
    }

    /** Approves a recovery request by its reference and returns the code the device will show. */
    fun approveRecovery(reference: String): String = synchronized(lock) {
        val request = clients.values.mapNotNull { it.recovery }.firstOrNull { it.reference == reference }
            ?: error("No recovery request $reference")
        check(accounts.any { it.phone == request.phone }) { "No account has ${request.phone}" }
        approve(request)
        request.code!!
    }

    /**
     * Creates another person's account directly, with the numbers they saved, and returns a Matrix
     * session of theirs so the start and tests can act as them.
     */
    fun createAccount(name: String, username: String, phone: String, saved: Collection<String> = emptyList()): Session =
        synchronized(lock) {
            require(name.trim().length in 2..80 && username.matches(usernamePattern) && phone.matches(phonePattern))
            check(accounts.none { it.username == username || it.phone == phone }) { "Username or phone taken" }
            val account = Account(name.trim(), username, phone).also { accounts += it }
            account.saved += saved.filter { it.matches(phonePattern) }
            session(account)
        }

    /** Takes a number off its account (the carrier gave it to someone else); the account then has none. */
    fun releasePhone(phone: String) = synchronized(lock) {
        (accounts.firstOrNull { it.phone == phone } ?: error("No account has $phone")).phone = null
    }

    /** Runs a messenger/live action as the account of that phone (the other person's app would). */
    fun live(phone: String, action: String, peer: String? = null, room: String? = null, lease: String? = null, delivered: String? = null): JSONObject =
        synchronized(lock) {
            val account = accounts.firstOrNull { it.phone == phone } ?: error("No account has $phone")
            live(account, JSONObject().put("action", action).put("matrix_id", peer).put("room", room).put("lease", lease).put("delivered", delivered))
        }

    /** The usage last reported for a call id: caller, peer, room, seconds, finished. */
    fun callUsage(call: String): JSONObject? = synchronized(lock) { usage[call]?.let { JSONObject(it.toString()) } }

    internal fun handle(exchange: HttpExchange) {
        val full = exchange.requestURI.path
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("chat_client=") }?.substringAfter('=')
        val body = if (exchange.requestMethod == "POST") exchange.requestBody.use { it.readBytes() }.decodeToString() else null
        var issued: String? = null
        val (status, reply) = try {
            if (!full.startsWith("/api/client/")) throw Refusal(404, "Not found")
            val payload = body?.let { runCatching { JSONObject(it) }.getOrNull() ?: throw Refusal(400, "Not JSON") }
            synchronized(lock) {
                val path = full.removePrefix("/api/client/")
                var client = cookie?.let { clients[it] }
                if (client == null && path == "profile" && payload == null) {
                    client = Client(hex(32)).also { clients[it.cookie] = it; issued = it.cookie }
                }
                route(path, client ?: throw Refusal(401, "No client"), payload)
            }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        }
        issued?.let { exchange.responseHeaders.add("Set-Cookie", "chat_client=$it; Path=/api/client; Secure; HttpOnly; SameSite=Strict") }
        HostServer.reply(exchange, status, "application/json", reply.toString().toByteArray())
    }

    private fun route(path: String, client: Client, payload: JSONObject?): Pair<Int, JSONObject> {
        if (path == "profile") return 200 to if (payload == null) profile(client) else editProfile(client, payload)
        val body = payload ?: throw Refusal(405, "POST only")
        val data = if (path.startsWith("pilot-activation/") || path.startsWith("account-recovery/") ||
            path == "messenger/session" || path == "messenger/declare-number") verified(client, path, body) else body
        return when (path) {
            "identity/challenge" -> 200 to JSONObject().put("nonce", hex(24).also { nonces[it] = client to now() + 120_000 })
            "verify/start" -> 201 to startOtp(client, data)
            "verify/check" -> 200 to checkOtp(client, data)
            "pilot-activation/auto" -> 200 to requestPilot(client, data)
            "pilot-activation/status" -> 200 to state(client.pilot?.takeIf { alive(it) }, client.pilot?.username)
            "pilot-activation/redeem" -> 200 to redeemPilot(client, data)
            "account-recovery/request" -> 200 to requestRecovery(client, data)
            "account-recovery/status" -> 200 to state(client.recovery?.takeIf { alive(it) }, null)
            "account-recovery/redeem" -> 200 to redeemRecovery(client, data)
            "messenger/session" -> 200 to matrixSession(client)
            "messenger/declare-number" -> 200 to declareNumber(client, data)
            "messenger/contact" -> 200 to contact(client, data)
            "messenger/peer" -> 200 to peer(client, data)
            "messenger/address-book" -> 200 to addressBook(client, data)
            "messenger/live" -> 200 to live(account(client), data)
            else -> throw Refusal(404, "Not found")
        }
    }

    /** Checks a signed body and returns its data; binds the key to the client on first use. */
    private fun verified(client: Client, path: String, body: JSONObject): JSONObject {
        val nonce = body.optString("nonce"); val key = body.optString("key")
        val signature = body.optString("signature"); val data = body.optString("data")
        if (nonce.isEmpty() || key.isEmpty() || signature.isEmpty() || !body.has("data")) throw Refusal(426, "Unsigned request")
        val issued = nonces.remove(nonce)
        if (issued == null || issued.first !== client || issued.second < now()) throw Refusal(403, "Unknown or used nonce")
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey(key))
                update("safechat-device-v1\n$nonce\n/api/client/$path\n$data".toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        if (!valid) throw Refusal(403, "Bad signature")
        if (client.key != null && client.key != key) throw Refusal(403, "Another device key")
        client.key = key
        return runCatching { JSONObject(data) }.getOrNull() ?: throw Refusal(400, "Signed data is not JSON")
    }

    private fun publicKey(encoded: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))

    private fun profile(client: Client) = JSONObject()
        .put("profile", client.account?.let(::describe) ?: JSONObject.NULL)
        .put("activation_mode", mode)
        .put("verification_channel", channel ?: JSONObject.NULL)

    private fun describe(account: Account) = JSONObject().put("name", account.name).put("username", account.username)
        .put("phone", account.phone ?: JSONObject.NULL).put("matrix_id", account.matrixId ?: JSONObject.NULL)

    private fun editProfile(client: Client, data: JSONObject): JSONObject {
        val account = account(client)
        val name = data.optString("name").trim()
        val username = data.optString("username").trim()
        if (name.length !in 2..80 || !username.matches(usernamePattern)) throw Refusal(400, "Bad name or username")
        if (accounts.any { it !== account && it.username == username }) throw Refusal(409, "Username taken")
        account.name = name
        account.username = username
        return profile(client)
    }

    /** Name, username and phone as sign-up sends them; 400 when any is malformed. */
    private fun signUp(data: JSONObject): Triple<String, String, String> {
        val name = data.optString("name").trim()
        val username = data.optString("username")
        val phone = data.optString("phone")
        if (name.length !in 2..80 || !username.matches(usernamePattern) || !phone.matches(phonePattern)) {
            throw Refusal(400, "Bad name, username or phone")
        }
        return Triple(name, username, phone)
    }

    private fun taken(username: String, phone: String) = accounts.any { it.username == username || it.phone == phone }

    private fun startOtp(client: Client, data: JSONObject): JSONObject {
        if (mode != "otp") throw Refusal(403, "Codes are not sent in pilot mode")
        val (name, username, phone) = signUp(data)
        if (data.optString("channel") != channel) throw Refusal(400, "Unknown channel")
        if (client.account != null) throw Refusal(409, "This device has an account")
        if (otps.values.count { it.phone == phone && it.expires > now() } >= 5) throw Refusal(429, "Too many codes")
        val code = (0 until 6).joinToString("") { rng.nextInt(10).toString() }
        val challenge = hex(16)
        otps[challenge] = Otp(client, name, username, phone, code)
        lastCodes[phone] = code
        println("[identity] ${if (channel == "whatsapp") "WhatsApp" else "SMS"} to $phone: your Fonvi code is $code")
        return JSONObject().put("challenge", challenge).put("channel", channel).put("expires_in", 600)
    }

    private fun checkOtp(client: Client, data: JSONObject): JSONObject {
        val otp = otps[data.optString("challenge")]?.takeIf { it.client === client && it.expires > now() }
            ?: throw Refusal(400, "Unknown or expired challenge")
        if (otp.attempts >= 5) throw Refusal(429, "Too many attempts")
        if (data.optString("code") != otp.code) { otp.attempts++; throw Refusal(400, "Wrong code") }
        if (client.account != null || taken(otp.username, otp.phone)) throw Refusal(409, "Taken")
        otps.values.removeAll { it.client === client }
        link(client, Account(otp.name, otp.username, otp.phone).also { accounts += it })
        return profile(client)
    }

    private fun requestPilot(client: Client, data: JSONObject): JSONObject {
        if (mode != "pilot") throw Refusal(403, "Pilot activation is off")
        val (name, username, phone) = signUp(data)
        if (data.optString("sim") == "mismatch") throw Refusal(422, "Not a SIM number of this phone")
        val claimedElsewhere = clients.values.any { it !== client && it.pilot?.let { p -> alive(p) && (p.username == username || p.phone == phone) } == true }
        if (client.account != null || taken(username, phone) || claimedElsewhere) throw Refusal(409, "Taken")
        val current = client.pilot?.takeIf { alive(it) && it.name == name && it.username == username && it.phone == phone }
        val request = current ?: Request(null, name, username, phone).also {
            client.pilot = it
            println("[identity] Pilot activation requested by $name (@$username, $phone): waiting for approval")
        }
        if (request.code == null && preapproved.remove(phone)) approve(request)
        if (request.code == null) throw Refusal(403, "Waiting for the administrator's approval")
        return state(request, username)
    }

    private fun redeemPilot(client: Client, data: JSONObject): JSONObject {
        val request = client.pilot?.takeIf { alive(it) && it.code != null && it.code == data.optString("code") }
            ?: throw Refusal(400, "Unknown or expired code")
        if (client.account != null || taken(request.username, request.phone)) throw Refusal(409, "Taken")
        client.pilot = null
        link(client, Account(request.name, request.username, request.phone).also { accounts += it })
        return profile(client)
    }

    private fun requestRecovery(client: Client, data: JSONObject): JSONObject {
        val phone = data.optString("phone")
        if (!phone.matches(phonePattern)) throw Refusal(400, "Bad phone")
        if (client.recovery?.let { alive(it) } == true) throw Refusal(409, "A request is open")
        val reference = "REC-" + (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rng.nextInt(32)] }.joinToString("").chunked(4).joinToString("-")
        client.recovery = Request(reference, "", "", phone)
        println("[identity] Account recovery $reference requested for $phone: waiting for approval")
        return JSONObject().put("reference", reference).put("state", "pending")
    }

    private fun redeemRecovery(client: Client, data: JSONObject): JSONObject {
        val request = client.recovery?.takeIf { alive(it) && it.code != null && it.code == data.optString("code") }
            ?: throw Refusal(400, "Unknown or expired code")
        val account = accounts.firstOrNull { it.phone == request.phone } ?: throw Refusal(400, "No such account")
        // The recovering device replaces every other device of the account.
        clients.values.filter { it.account === account }.forEach { it.account = null }
        account.key = null
        client.recovery = null
        link(client, account)
        return profile(client)
    }

    /** Pending, or approved within a day; an approved pilot request keeps its username for status. */
    private fun alive(request: Request) =
        if (request.code == null) now() - request.created < DAY else now() - request.approvedAt < DAY

    private fun state(request: Request?, username: String?): JSONObject = when {
        request == null -> JSONObject().put("state", "none")
        request.code == null -> JSONObject().put("state", "pending").put("reference", request.reference)
        else -> JSONObject().put("state", "approved").put("code", request.code).put("reference", request.reference)
            .put("username", username).put("expires_in", (DAY - (now() - request.approvedAt)) / 1000)
    }

    private fun approve(request: Request) {
        request.code = (0 until 8).joinToString("") { rng.nextInt(10).toString() }.chunked(4).joinToString("-")
        request.approvedAt = now()
    }

    private fun link(client: Client, account: Account) {
        client.account = account
        if (account.key == null) account.key = client.key
    }

    private fun account(client: Client) = client.account ?: throw Refusal(401, "No account")

    private fun matrixSession(client: Client): JSONObject {
        val account = account(client)
        if (account.key != null && account.key != client.key) throw Refusal(403, "Account bound to another device")
        account.key = client.key
        val session = session(account)
        return JSONObject().put("access_token", session.accessToken).put("user_id", session.userId)
            .put("device_id", session.deviceId).put("homeserver_url", origin)
    }

    /** A new Matrix session for the account, registering its Matrix user on first use. */
    private fun session(account: Account): Session {
        val homeserver = StandInHomeservers.at(origin)
        val user = account.matrixId ?: homeserver.register("sc_${account.username}_${hex(3)}", hex(16), account.name)
            .also { account.matrixId = it }
        return homeserver.openSession(user)
    }

    private fun declareNumber(client: Client, data: JSONObject): JSONObject {
        val account = account(client)
        val phone = data.optString("phone")
        if (!phone.matches(phonePattern)) throw Refusal(400, "Bad phone")
        if (data.optString("sim") == "mismatch") throw Refusal(422, "Not a SIM number of this phone")
        if (accounts.any { it !== account && it.phone == phone }) throw Refusal(409, "Number taken")
        account.phone = phone
        return profile(client)
    }

    /** Both saved each other's numbers. */
    private fun mutual(a: Account, b: Account) =
        a !== b && a.phone != null && b.phone != null && b.phone in a.saved && a.phone in b.saved

    private fun blockedBetween(a: Account, b: Account) = b.matrixId in a.blocked || a.matrixId in b.blocked

    /** Someone the caller may see as a contact: mutual, on Matrix, and not blocking the caller. */
    private fun visible(caller: Account, other: Account) = other.matrixId != null && mutual(caller, other) && caller.matrixId !in other.blocked

    private fun entry(account: Account) = JSONObject().put("name", account.name).put("matrix_id", account.matrixId)

    private fun contact(client: Client, data: JSONObject): JSONObject {
        val caller = account(client)
        val phone = data.optString("phone")
        if (!phone.matches(phonePattern)) throw Refusal(400, "Bad phone")
        val other = accounts.firstOrNull { it.phone == phone }?.takeIf { visible(caller, it) } ?: throw Refusal(404, "No contact")
        return entry(other)
    }

    private fun byMatrixId(id: String) = accounts.firstOrNull { it.matrixId == id && id.isNotEmpty() }

    private fun allowed(caller: Account, other: Account) = visible(caller, other) && !blockedBetween(caller, other)

    private fun peer(client: Client, data: JSONObject): JSONObject {
        val caller = account(client)
        val other = byMatrixId(data.optString("matrix_id")) ?: throw Refusal(404, "No contact")
        return JSONObject().put("allowed", allowed(caller, other))
    }

    private fun addressBook(client: Client, data: JSONObject): JSONObject {
        val caller = account(client)
        val phones = data.optJSONArray("phones") ?: throw Refusal(400, "No phones")
        caller.saved.clear()
        for (index in 0 until phones.length()) phones.optString(index).takeIf { it.matches(phonePattern) }?.let { caller.saved += it }
        val contacts = accounts.filter { visible(caller, it) }.sortedBy { it.name.lowercase() }
        return JSONObject().put("contacts", JSONArray(contacts.map(::entry))).put("checked", caller.saved.size)
    }

    private fun live(caller: Account, data: JSONObject): JSONObject {
        val me = caller.matrixId ?: throw Refusal(401, "No Matrix user yet")
        val action = data.optString("action")
        if (action == "heartbeat") { caller.seenAt = now(); return JSONObject().put("ok", true) }
        val peerId = data.optString("matrix_id").takeIf { it.isNotEmpty() } ?: throw Refusal(400, "No peer")
        if (action == "block" || action == "unblock") {
            if (action == "block") caller.blocked += peerId else caller.blocked -= peerId
            return JSONObject().put("blocked", peerId in caller.blocked)
        }
        val other = byMatrixId(peerId) ?: throw Refusal(404, "No contact")
        val peer = other.matrixId!!
        val room = data.optString("room").takeIf { it.isNotEmpty() }
        val presence = JSONObject()
        if (allowed(caller, other) && other.seenAt > 0) presence.put("age", (now() - other.seenAt) / 1000)
        return when (action) {
            "presence" -> presence
            "status" -> {
                room ?: throw Refusal(400, "No room")
                data.optString("delivered").takeIf { it.isNotEmpty() }?.let { delivered[room to me] = it }
                presence.put("delivered", delivered[room to peer] ?: JSONObject.NULL)
            }
            "reserve" -> {
                if (!allowed(caller, other)) throw Refusal(403, "Not a mutual contact")
                reserve(me, peer, room)
            }
            "commit" -> commit(me, peer, room ?: throw Refusal(400, "No room"), data.optString("lease"))
            "turn" -> {
                if (!allowed(caller, other)) throw Refusal(403, "Not a mutual contact")
                turn(me)
            }
            "callUsage" -> {
                val call = data.optString("call").takeIf { it.isNotEmpty() && room != null } ?: throw Refusal(400, "No call")
                val seconds = data.optLong("seconds", -1).takeIf { it >= 0 } ?: throw Refusal(400, "No duration")
                val record = usage.getOrPut(call) { JSONObject().put("caller", me).put("peer", peer).put("room", room) }
                if (record.getString("caller") != me) throw Refusal(403, "Another caller's call")
                record.put("seconds", maxOf(seconds, record.optLong("seconds"))).put("finished", record.optBoolean("finished") || data.optBoolean("finished"))
                JSONObject().put("recorded", true)
            }
            else -> throw Refusal(400, "Unknown action")
        }
    }

    /** One room per pair: the pair's room, the offered room, or a lease for creating one. */
    private fun reserve(me: String, peer: String, offered: String?): JSONObject {
        val reservation = reservations.getOrPut(listOf(me, peer).sorted().joinToString("|")) { Reservation() }
        val reply = JSONObject().put("room_id", JSONObject.NULL).put("lease", JSONObject.NULL)
        if (reservation.room == null && offered != null) reservation.room = offered
        reservation.room?.let { return reply.put("room_id", it) }
        if (reservation.leaseExpires > now() && reservation.holder != me) return reply
        reservation.lease = hex(16); reservation.holder = me; reservation.leaseExpires = now() + 60_000
        return reply.put("lease", reservation.lease).put("expires_in", 60)
    }

    private fun commit(me: String, peer: String, room: String, lease: String): JSONObject {
        val reservation = reservations[listOf(me, peer).sorted().joinToString("|")] ?: throw Refusal(400, "No lease")
        reservation.room?.let { return JSONObject().put("room_id", it) }
        if (reservation.lease != lease || reservation.holder != me || reservation.leaseExpires < now()) throw Refusal(400, "Lease expired")
        reservation.room = room
        reservation.lease = null; reservation.holder = null
        return JSONObject().put("room_id", room)
    }

    /** A ten-minute relay grant in the TURN REST form: "expiry:user" signed with the relay's secret. */
    private fun turn(me: String): JSONObject {
        val expires = now() / 1000 + 600
        val username = "$expires:${me.removePrefix("@").substringBefore(':')}"
        val credential = Base64.getEncoder().encodeToString(Mac.getInstance("HmacSHA1").run {
            init(SecretKeySpec(turnSecret, "HmacSHA1")); doFinal(username.toByteArray())
        })
        val host = java.net.URI(origin).host
        val server = JSONObject().put("urls", JSONArray(listOf("turn:$host:3478?transport=udp", "turn:$host:3478?transport=tcp")))
            .put("username", username).put("credential", credential)
        return JSONObject().put("iceServers", JSONArray().put(server)).put("iceTransportPolicy", "relay")
            .put("ttl", 600).put("expires", expires)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()
}
