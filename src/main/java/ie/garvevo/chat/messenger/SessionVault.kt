/*
 * The app's private store, one SharedPreferences file in private mode, so every value survives a
 * restart of the app. It keeps the Matrix session, the store passphrase (made once, random), the
 * identity service's account cookie, per owner the blocked set, the names shown for blocked users
 * and the queued block (true) or unblock (false) changes, per room the messages waiting to be sent
 * and the messages hidden on this device (event id to timestamp), the rooms with waiting messages
 * in the order they were first queued, the pending OTP challenge with its channel, the recovery
 * key not yet confirmed as saved per user, and the watched contact number. Read-modify-write
 * steps hold one lock shared by every instance, as Android shares the preferences file itself.
 */
package ie.garvevo.chat.messenger

import android.content.Context
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion

class SessionVault(context: Context) {
    private val store = context.applicationContext
        .getSharedPreferences("session-vault", Context.MODE_PRIVATE)

    fun session(): Session? = store.getString("session", null)?.let(::JSONObject)?.let {
        Session(
            accessToken = it.getString("accessToken"),
            refreshToken = it.optText("refreshToken"),
            userId = it.getString("userId"),
            deviceId = it.getString("deviceId"),
            homeserverUrl = it.getString("homeserverUrl"),
            oidcData = it.optText("oidcData"),
            slidingSyncVersion = SlidingSyncVersion.valueOf(it.getString("slidingSyncVersion")),
        )
    }

    fun saveSession(session: Session) {
        // put with a null value leaves the key out, which optText reads back as null.
        val data = JSONObject().put("accessToken", session.accessToken)
            .put("refreshToken", session.refreshToken).put("userId", session.userId)
            .put("deviceId", session.deviceId).put("homeserverUrl", session.homeserverUrl)
            .put("oidcData", session.oidcData)
            .put("slidingSyncVersion", session.slidingSyncVersion.name)
        store.edit().putString("session", data.toString()).commit()
    }

    /** 32 random bytes as hex, made on first use and the same on every later call. */
    fun storePassphrase(): String = synchronized(lock) {
        store.getString("storePassphrase", null) ?: ByteArray(32)
            .also(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it) }
            .also { store.edit().putString("storePassphrase", it).commit() }
    }

    fun accountCookie(): String? = store.getString("accountCookie", null)

    fun saveAccountCookie(cookie: String) {
        store.edit().putString("accountCookie", cookie).commit()
    }

    fun blocked(owner: String): Set<String> =
        strings("blocked:$owner").toSet()

    /** Names are kept only for users still blocked. */
    fun saveBlocked(owner: String, users: Set<String>) = synchronized(lock) {
        val names = json("blockedNames:$owner")
        names.keys().asSequence().toList().filterNot(users::contains).forEach(names::remove)
        store.edit().putString("blocked:$owner", JSONArray(users).toString())
            .putString("blockedNames:$owner", names.toString()).apply()
    }

    /** The name saved when the user was blocked, or the user id itself. */
    fun blockedName(owner: String, user: String): String =
        json("blockedNames:$owner").optText(user) ?: user

    fun saveBlockedName(owner: String, user: String, name: String) = synchronized(lock) {
        val names = json("blockedNames:$owner").put(user, name)
        store.edit().putString("blockedNames:$owner", names.toString()).apply()
    }

    /** A fresh copy each call: user id to true for block, false for unblock. */
    fun blockChanges(owner: String): JSONObject = json("blockChanges:$owner")

    fun saveBlockChanges(owner: String, changes: JSONObject) {
        store.edit().putString("blockChanges:$owner", changes.toString()).apply()
    }

    fun pendingMessages(roomId: String): List<String> = strings("pending:$roomId")

    /**
     * An empty list removes the room from pendingRoomIds; a room that gains messages joins the
     * end, so rooms keep the order in which they were first queued.
     */
    fun savePendingMessages(roomId: String, messages: List<String>) = synchronized(lock) {
        val rooms = strings("pendingRooms").toMutableList()
        val editor = store.edit()
        if (messages.isEmpty()) {
            rooms.remove(roomId)
            editor.remove("pending:$roomId")
        } else {
            if (roomId !in rooms) rooms += roomId
            editor.putString("pending:$roomId", JSONArray(messages).toString())
        }
        editor.putString("pendingRooms", JSONArray(rooms).toString()).apply()
    }

    fun pendingRoomIds(): List<String> = strings("pendingRooms")

    /** The saved challenge as {"challenge", "channel"}, or null. */
    fun pendingOtp(): JSONObject? = store.getString("pendingOtp", null)?.let(::JSONObject)

    fun savePendingOtp(challenge: String, channel: String) {
        val data = JSONObject().put("challenge", challenge).put("channel", channel)
        store.edit().putString("pendingOtp", data.toString()).apply()
    }

    fun clearPendingOtp() {
        store.edit().remove("pendingOtp").apply()
    }

    fun unsavedRecoveryKey(userId: String): String? = store.getString("recoveryKey:$userId", null)

    fun saveUnsavedRecoveryKey(userId: String, key: String) {
        store.edit().putString("recoveryKey:$userId", key).commit()
    }

    fun clearUnsavedRecoveryKey(userId: String) {
        store.edit().remove("recoveryKey:$userId").commit()
    }

    /** Event ids of the room's messages hidden on this device, each with its message's time. */
    fun hidden(roomId: String): Map<String, Long> = json("hidden:$roomId").let { data ->
        data.keys().asSequence().associateWith(data::getLong)
    }

    /** Messages without an event id (not yet sent) have nothing to key on and are skipped. */
    fun hide(roomId: String, messages: List<Message>) = synchronized(lock) {
        val data = json("hidden:$roomId")
        messages.forEach { message -> message.eventId?.let { data.put(it, message.timestamp) } }
        store.edit().putString("hidden:$roomId", data.toString()).apply()
    }

    fun watchedContact(): String? = store.getString("watchedContact", null)

    /** Null stops watching. */
    fun watchContact(phone: String?) {
        store.edit().putString("watchedContact", phone).apply()
    }

    private fun strings(key: String): List<String> =
        store.getString(key, null)?.let(::JSONArray)?.let { array -> List(array.length(), array::getString) }
            ?: emptyList()

    private fun json(key: String): JSONObject =
        store.getString(key, null)?.let(::JSONObject) ?: JSONObject()

    private fun JSONObject.optText(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

    private companion object {
        val lock = Any()
    }
}
