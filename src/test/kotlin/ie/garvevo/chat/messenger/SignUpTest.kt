/*
 * Sign-up without a saved cookie (job 1): by SMS or WhatsApp code, or by a pilot activation code,
 * each ending in the Chats tab; the checks of name, username, phone and code, and the service's
 * refusals (taken username or number, too many attempts) as their messages.
 */
package ie.garvevo.chat.messenger

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.hosts.IdentityService

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private var app: App? = null

    private fun open() = launch().also { app = it }

    @After
    fun close() { app?.close() }

    /** The sign-up form filled in and sent. */
    private fun App.request(phone: String, username: String = freshUsername(), name: String = "Ann Example"): App {
        screen.await("Activate your Fonvi account")
        dismissPrompts()
        screen.type("Full name", name).type("Username", username).type("Phone", phone).tap("Request activation")
        return this
    }

    private fun wrong(code: String) = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    @Test
    fun signUpByCodeReachesChats() {
        open().signUp()
    }

    @Test
    fun whatsAppSignUpChecksEachEntry() {
        IdentityService.setActivationMode("otp", "whatsapp")
        val phone = freshPhone()
        val username = freshUsername()
        val screen = open().request(phone, username, name = "A").screen
        screen.await("Enter your name and a username with 3–24 letters, numbers or underscores. Start with a letter.")
        screen.type("Full name", "Ann Example").type("Phone", "12345").tap("Request activation")
            .await("Enter your phone number with its country code.")
        // A leading @ and capitals are dropped from the username; 00 and spaces are read as +.
        screen.type("Username", " @${username.uppercase()} ").type("Phone", "00 " + phone.drop(1).chunked(3).joinToString(" "))
            .tap("Request activation").await("Enter the six-digit code sent by WhatsApp.")
        val code = checkNotNull(IdentityService.lastOtp(phone))
        screen.type("Verification code", "1234").tap("Verify number").await("Enter the six-digit verification code.")
        screen.type("Verification code", wrong(code)).tap("Verify number").await("The code is incorrect or expired.")
        screen.type("Verification code", code).tap("Verify number").await("[Chats]")
    }

    @Test
    fun pilotSignUpRedeemsItsCode() {
        IdentityService.setActivationMode("pilot")
        val taken = freshUsername()
        IdentityService.createAccount("Old Ann", taken, freshPhone())
        val phone = freshPhone()
        val username = freshUsername()
        val screen = open().request(phone, taken).screen
        screen.await("This username or phone number is unavailable.")
        // Approved ahead, so the request is answered with its code at once.
        check(IdentityService.approvePilot(phone) == null)
        screen.type("Username", username).tap("Request activation").await("Your activation code is ready").await("@$username")
        check(Regex("\n[0-9]{4}-[0-9]{4}\n") in screen.show())
        screen.tap("Activate account").await("[Chats]")
    }

    @Test
    fun codeForAnExistingNumberAndTooManyAttempts() {
        IdentityService.setActivationMode("otp", "sms")
        val phone = freshPhone()
        IdentityService.createAccount("Old Ann", freshUsername(), phone)
        val screen = open().request(phone).screen.await("Enter the six-digit code sent by SMS.")
        val code = checkNotNull(IdentityService.lastOtp(phone))
        screen.type("Verification code", code).tap("Verify number")
            .await("This username or number belongs to an existing account. Try another username or recover your account.")
        // Five wrong codes use up the attempts, so even the right code is refused then (each
        // round waits until the service has answered and the button takes taps again).
        repeat(5) { screen.type("Verification code", wrong(code)).tap("Verify number").until { "[Verify number] (off)" !in screen.show() } }
        screen.type("Verification code", code).tap("Verify number").await("Too many attempts. Please wait a minute and try again.")
        screen.tap("Request a new code").await("Activate your Fonvi account")
    }
}
