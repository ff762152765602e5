/*
 * The account paths besides a plain sign-up: a SIM number chosen on the sign-up and "Add your phone
 * number" screens (job 2), account recovery (job 3), and starting again with a saved session or
 * cookie (job 4), where the app reconnects or resumes the pending code, recovery or pilot request.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.content.Context
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.hosts.IdentityService
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val application get() = RuntimeEnvironment.getApplication()
    private var app: App? = null

    private fun open() = launch().also { app = it }

    /** The app closed and started again on the same device. */
    private fun reopen(): App {
        app?.close()
        return App().also { app = it; it.dismissPrompts() }
    }

    @After
    fun close() { app?.close() }

    private fun App.form(phone: String, username: String = freshUsername()): App {
        screen.await("Activate your Fonvi account")
        dismissPrompts()
        screen.type("Full name", "Ann Example").type("Username", username).type("Phone", phone)
        return this
    }

    private fun reference(screen: standin.start.Screen) =
        checkNotNull(Regex("REC-[A-Z0-9]{4}-[A-Z0-9]{4}").find(screen.show())).value

    @Test
    fun simNumberOnSignUp() {
        IdentityService.setActivationMode("pilot")
        val mine = freshPhone()
        World.sim(mine)
        val app = open().form(freshPhone())
        app.screen.tap("Use a SIM number")
        app.device.answer(false, 721)
        app.screen.await("Allow phone access to use a SIM number, or type your number.")
        app.screen.tap("Use a SIM number")
        app.device.answer(true, 721)
        app.screen.await("• $mine").tap("Cancel").tap("Request activation")
            .await("The number does not match your available SIM numbers. Choose a SIM or check your entry.")
        IdentityService.approvePilot(mine)
        app.screen.tap("Use a SIM number").tap(mine).await("[Phone with country code, e.g. +353…: $mine]")
            .tap("Request activation").await("Your activation code is ready")
    }

    @Test
    fun simNumberOnAddYourPhoneNumber() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        val app = open().signUp()
        IdentityService.releasePhone(app.phone)
        val screen = app.screen.tap("Contacts").await("Add my phone number").tap("Add my phone number").await("Add your phone number")
        screen.tap("Use a SIM number").await("No SIM number can be read on this phone. Type your number.")
        val mine = freshPhone()
        World.sim(mine)
        screen.tap("Use a SIM number").tap(mine).tap("Save phone number").await("· Synced")
        check("Add my phone number" !in screen.show())
    }

    @Test
    fun recoverAccount() {
        val phone = freshPhone()
        val account = IdentityService.createAccount("Ann Example", freshUsername(), phone)
        val screen = open().screen.await("Activate your Fonvi account")
        app!!.dismissPrompts()
        screen.tap("Recover existing account").type("Phone", "12").tap("Request recovery")
            .await("Enter your phone number with its country code.")
        screen.type("Phone", phone).tap("Request recovery").await("Recovery requested")
        val code = IdentityService.approveRecovery(reference(screen))
        // The reference screen polls every 8 seconds until the approval.
        screen.await("Your recovery code is ready").await(code).tap("Recover account").await("[Chats]")
        check(World.me() == account.userId)
    }

    @Test
    fun startWithSavedSessionOrCookie() {
        val me = open().signUp().let { World.me() }
        reopen().screen.await("[Chats]")
        val vault = SessionVault(application)
        val saved = checkNotNull(vault.session())
        vault.saveSession(saved.copy(accessToken = "revoked"))
        fun failures() = ShadowLog.getLogsForTag("SafeChatSession").size
        reopen().screen.await("Could not open your saved session")
        // Retry tries the saved session again, which fails again.
        val failed = failures()
        check(app!!.screen.tap("Retry").until { failures() == failed + 1 }) { "Retry did not try the session again" }
        app!!.screen.await("[Retry]")
        // The cookie alone leads to the verified account, which gets a new session.
        application.getSharedPreferences("session-vault", Context.MODE_PRIVATE).edit().remove("session").commit()
        reopen().screen.await("[Chats]")
        check(World.me() == me && vault.session()!!.accessToken != saved.accessToken)
    }

    @Test
    fun startResumesPendingCode() {
        IdentityService.setActivationMode("otp", "sms")
        val phone = freshPhone()
        open().form(phone).screen.tap("Request activation").await("Enter the six-digit code sent by SMS.")
        // A code sent by SMS is not asked for once the service sends codes by WhatsApp.
        IdentityService.setActivationMode("otp", "whatsapp")
        reopen().screen.await("Activate your Fonvi account")
        try {
            IdentityService.setActivationMode("otp", "telegram")
            reopen().screen.await("Phone verification is temporarily unavailable.").await("[Retry]")
        } finally {
            IdentityService.setActivationMode("otp", "sms")
        }
        val screen = app!!.screen.tap("Retry").await("Enter the six-digit code sent by SMS.")
        screen.type("Verification code", checkNotNull(IdentityService.lastOtp(phone))).tap("Verify number").await("[Chats]")
    }

    @Test
    fun startResumesPendingRequests() {
        IdentityService.setActivationMode("pilot")
        val phone = freshPhone()
        val username = freshUsername()
        open().form(phone, username).screen.tap("Request activation")
            .await("Access denied. Check your account or contact support.")
        val code = checkNotNull(IdentityService.approvePilot(phone))
        reopen().screen.await("Your activation code is ready").await("@$username").await(code)
        // A recovery request comes first when the app starts again.
        val other = freshPhone()
        IdentityService.createAccount("Ann Example", freshUsername(), other)
        app!!.screen.tap("Back").tap("Recover existing account").type("Phone", other).tap("Request recovery").await("Recovery requested")
        val reference = reference(app!!.screen)
        val screen = reopen().screen.await("Recovery requested").await(reference)
        screen.tap("Back").tap("Recover existing account").type("Phone", other).tap("Request recovery")
            .await("A recovery request is already open on this device.")
        val recovery = IdentityService.approveRecovery(reference)
        reopen().screen.await("Your recovery code is ready").await(recovery)
    }
}
