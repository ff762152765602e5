/*
 * Drives the account screens that take a user from a saved session, a phone sign-in code or an
 * account-recovery request to a connected messaging client. checkPhoneSession is the entry point:
 * it asks the identity service for state in a fixed order and sends the user to the matching
 * screen. Each screen rebuilds the view with reset and wires buttons whose handlers call the
 * identity service off the main thread, then switch to the next screen. Every successful path ends
 * in connectVerified, which opens the session and restores a key backup if the server has one. A
 * pending code challenge is kept in vault between launches so an unfinished verification can
 * resume.
 */
package ie.garvevo.chat.messenger

import android.text.InputType
import android.util.Log
import android.view.View
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Session

internal fun MessengerActivity.reconnect(saved: Session) {
    reset("Connecting to your conversations")
    // Cancellation is rethrown so the coroutine stops normally; any other failure logs only the
    // exception class and offers a retry with the same saved session.
    tasks.launch {
        try {
            connect(saved.homeserverUrl) { it.restoreSession(saved) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("SafeChatSession", "Restore failed: ${error.javaClass.simpleName}")
            reset("Could not open your saved session")
            action("Retry") { reconnect(saved) }
        }
    }
}

/**
 * Without a cookie there is nothing to check, so the sign-in form is shown at once.
 */
internal fun MessengerActivity.checkPhoneSession() {
    if (!identity.hasCookie) {
        pilotSignIn()
        return
    }
    reset("Checking your session")
    tasks.launch {
        try {
            val verified = withContext(Dispatchers.IO) {
                identity.profile()
            }
            if (verified) {
                vault.clearPendingOtp()
                showVerifiedNumber()
                connectVerified()
                return@launch
            }
            // Recovery state is checked before any code challenge; states other than pending or
            // approved fall through to the checks below.
            val recovery = withContext(Dispatchers.IO) { identity.recoveryStatus() }
            when (recovery.getString("state")) {
                "pending" -> {
                    waitingForRecovery(recovery.getString("reference"))
                    return@launch
                }
                "approved" -> {
                    recoveryReady(recovery.getString("code"))
                    return@launch
                }
            }
            val channel = withContext(Dispatchers.IO) {
                identity.activationChannel()
            }
            val savedOtp = vault.pendingOtp()
            // The saved challenge is reused only when the service still reports the same channel
            // it was issued for, e.g. a saved "sms" challenge is dropped if the service now
            // reports "whatsapp".
            if (channel != null && savedOtp?.optString("channel") == channel) {
                otpCode(savedOtp.getString("challenge"), channel)
                return@launch
            }
            // The direct activation result is only queried when there is no code channel.
            val pilot: JSONObject? = if (channel == null) {
                withContext(Dispatchers.IO) { identity.pilotCodeStatus() }
            } else null
            if (pilot?.getString("state") == "approved") {
                showPilotCode(pilot.getString("code"), pilot.optString("username", ""))
                return@launch
            }
            pilotSignIn()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A JSON field missing from any reply above also lands here and shows the generic
            // message.
            status.text = if (error is IdentityFailure) {
                error.message
            } else {
                "Could not check your session."
            }
            // Offer a retry unless the verified-account screen is already showing.
            if (screen.findViewWithTag<View>("open-verified") == null) {
                action("Retry") { checkPhoneSession() }
            }
        }
    }
}

private fun MessengerActivity.pilotSignIn() {
    reset("Activate your Fonvi account")
    val name = field("Full name")
    val username = field("Username")
    val phone = field("Phone with country code, e.g. +353…", InputType.TYPE_CLASS_PHONE)
    screen.addView(text("Your phone number is used to find mutual contacts."))
    action("Request activation", primary = true) {
        val displayName = name.text.toString().trim()
        // Surrounding spaces and one leading @ are removed and the text is lowercased, so "
        // @Alice_1 " becomes "alice_1", which passes the check below.
        val usernameValue = username.text.toString().trim()
            .removePrefix("@").lowercase(Locale.ROOT)
        // The username pattern allows a letter followed by 2 to 23 more characters, so 3 to 24 in
        // total.
        if (displayName.length !in 2..80 || !usernameValue.matches(Regex("[a-z][a-z0-9_]{2,23}"))) {
            throw IdentityFailure("Enter your name and a username with 3–24 letters, numbers or underscores. Start with a letter.")
        }
        val declaredNumber = declaredNumber(phone.text.toString())
        val channel = withContext(Dispatchers.IO) { identity.activationChannel() }
        if (channel != null) {
            val challenge = withContext(Dispatchers.IO) {
                identity.startOtp(displayName, usernameValue, declaredNumber, channel)
            }
            // The challenge is stored with its channel so checkPhoneSession can return to the code
            // screen after a restart.
            vault.savePendingOtp(challenge, channel)
            otpCode(challenge, channel)
            return@action
        }
        // Without a code channel the activation request is sent directly.
        phone.setText(declaredNumber)
        val result = withContext(Dispatchers.IO) {
            identity.requestPilotCode(displayName, usernameValue, declaredNumber, simChoice.status(declaredNumber))
        }
        showPilotCode(result.getString("code"), result.getString("username"))
    }
    action("Use a SIM number") { simChoice.choose(phone) }
    action("Recover existing account") { recoverSignIn() }
}

private fun MessengerActivity.otpCode(challenge: String, channel: String) {
    reset("Verify your phone number")
    // Any channel other than "whatsapp" is labelled SMS.
    val label = if (channel == "whatsapp") "WhatsApp" else "SMS"
    screen.addView(text("Enter the six-digit code sent by $label."))
    val code = field("Verification code", InputType.TYPE_CLASS_NUMBER)
    action("Verify number", primary = true) {
        val value = code.text.toString().trim()
        if (!value.matches(Regex("[0-9]{6}"))) {
            throw IdentityFailure("Enter the six-digit verification code.")
        }
        // If verification throws, the pending challenge stays saved and the user remains on this
        // screen.
        withContext(Dispatchers.IO) { identity.checkOtp(challenge, value) }
        // The saved challenge is cleared before connecting so a later launch does not reopen the
        // code screen.
        vault.clearPendingOtp()
        connectVerified()
    }
    action("Request a new code") {
        vault.clearPendingOtp()
        pilotSignIn()
    }
}

private fun MessengerActivity.recoverSignIn() {
    reset("Recover existing account")
    val phone = field("Phone with country code, e.g. +353…", InputType.TYPE_CLASS_PHONE)
    action("Request recovery", primary = true) {
        val number = declaredNumber(phone.text.toString())
        val reference = withContext(Dispatchers.IO) { identity.requestRecovery(number) }
        waitingForRecovery(reference)
    }
    action("Back") { pilotSignIn() }
}

private fun MessengerActivity.waitingForRecovery(reference: String) {
    reset("Recovery requested")
    screen.addView(text("Share this reference with your pilot administrator. After approval, your code will appear here."))
    screen.addView(text(reference).apply { setTextIsSelectable(true) })
    action("Back") { pilotSignIn() }
    // The loop ends only on an approved or expired state or when recoveryJob is cancelled; any
    // other state clears the status and polls again.
    recoveryJob = tasks.launch {
        while (true) {
            try {
                val result = withContext(Dispatchers.IO) { identity.recoveryStatus() }
                when (result.getString("state")) {
                    "approved" -> { recoveryReady(result.getString("code")); break }
                    "none" -> {
                        recoverSignIn()
                        // The expiry note is written after the recovery form is built, so it
                        // appears on that form.
                        status.text = "The recovery request has expired."
                        break
                    }
                }
                status.text = ""
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { status.text = "Could not check the request. Retrying…" }
            delay(8000)
        }
    }
}

private fun MessengerActivity.recoveryReady(code: String) {
    reset("Your recovery code is ready")
    screen.addView(text(code, size = 26f))
    action("Recover account", primary = true) {
        withContext(Dispatchers.IO) { identity.redeemRecovery(code) }
        showVerifiedNumber()
        connectVerified()
    }
}

private fun MessengerActivity.showPilotCode(code: String, username: String) {
    reset("Your activation code is ready")
    // The username can be empty when it came from checkPhoneSession's optional field, so it is
    // then not shown.
    if (username.isNotBlank()) {
        screen.addView(text("@$username"))
    }
    screen.addView(text("Your activation code", size = 16f))
    screen.addView(text(code, size = 24f))
    action("Activate account", primary = true) {
        withContext(Dispatchers.IO) { identity.redeemPilotCode(code) }
        showVerifiedNumber()
        connectVerified()
    }
    action("Back") { pilotSignIn() }
}

private fun MessengerActivity.showVerifiedNumber() {
    reset("Account ready")
    // The tag lets checkPhoneSession find this button after a failed connection.
    action("Open private conversations") { connectVerified() }.tag = "open-verified"
}

private suspend fun MessengerActivity.connectVerified() {
    val session = withContext(Dispatchers.IO) {
        identity.matrixSession()
    }
    connect(session.homeserverUrl) {
        it.restoreSession(session)
        vault.saveSession(it.session())
    }
    // Nothing else is done if connect left no client.
    val connectedClient = client ?: return
    // A failed backup lookup counts as no backup on the server.
    val backupExists = withContext(Dispatchers.IO) {
        // use closes the encryption handle after the lookup.
        connectedClient.encryption().use { encryption ->
            try {
                encryption.backupExistsOnServer()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }
    }
    // The client can change while the lookup runs off the main thread, so the backup is restored
    // only into the client that was checked.
    if (backupExists && client === connectedClient) {
        restoreKeyBackup(connectedClient)
    }
}

private fun MessengerActivity.labSignIn() {
    reset("Fonvi · Lab")
    val username = field("Lab username")
    val password = field("Lab password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    action("Sign in") {
        val labUser = username.text.toString().trim()
        val labPass = password.text.toString()
        // Empty fields throw IllegalArgumentException before any connection is tried.
        require(labUser.isNotEmpty() && labPass.isNotEmpty())
        connect("http://127.0.0.1:18008") { client ->
            client.login(labUser, labPass, "Safe Chat Android", null)
            vault.saveSession(client.session())
        }
        // The password is cleared only after connect returns without throwing.
        password.text.clear()
    }
}
