/*
 * Shared steps of the app's tests: the app launched as the device would, sign-up through its own
 * screens, and other people with accounts of their own.
 */
package ie.garvevo.chat.messenger

import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.hosts.IdentityService
import standin.start.Device
import standin.start.Person
import standin.start.Screen
import standin.start.World

private val serial = AtomicInteger((System.nanoTime() % 90_000).toInt())

/** A phone number and username no other test of this JVM uses. */
fun freshPhone() = "+35386" + (1_000_000 + serial.incrementAndGet())
fun freshUsername() = "user" + serial.incrementAndGet()

class App(intent: Intent? = null) {
    val controller: ActivityController<MessengerActivity> =
        Robolectric.buildActivity(MessengerActivity::class.java, intent).setup()
            .also { it.windowFocusChanged(true) }
    val activity: MessengerActivity get() = controller.get()
    val screen = Screen { controller.get() }
    val device = Device { controller.get() }
    lateinit var phone: String

    /**
     * Closes the update offer (once the check on start has answered) and the call setup's dialogs
     * when they show, the one on top first.
     */
    fun dismissPrompts(): App {
        screen.until { activity.updates.automaticCheck?.isActive != true }
        screen.idle()
        repeat(3) { listOf("Later", "Not now").forEach { if ("[$it]" in screen.show()) runCatching { screen.tap(it) } } }
        return this
    }

    /**
     * Signs up by SMS code through the app's screens and waits for the Chats tab; unless
     * [answerSetup] is false, the user then declines the call setup's prompts, as [declineSetup].
     */
    fun signUp(name: String = "Ann Example", phone: String = freshPhone(), answerSetup: Boolean = true): App {
        this.phone = phone
        IdentityService.setActivationMode("otp", "sms")
        screen.await("Activate your Fonvi account")
        dismissPrompts()
        screen.type("Full name", name).type("Username", freshUsername()).type("Phone", phone)
            .tap("Request activation").await("Verification code")
        screen.type("Verification code", checkNotNull(IdentityService.lastOtp(phone))).tap("Verify number")
        screen.await("[Chats]")
        if (answerSetup) declineSetup()
        dismissPrompts()
        return this
    }

    /**
     * Declines the call setup's permission prompts (notifications 805, then the microphone 806)
     * that open, as the system's dialog returns it, so no prompt stays open to cancel later ones.
     */
    fun declineSetup() = listOf(805, 806).forEach { code -> screen.until(2.0) { runCatching { device.answer(false, code) }.isSuccess } }

    /** A person who saved this user's number, saved in the device's address book in turn. */
    fun friend(name: String = "Bob"): Person {
        val phone = freshPhone()
        val person = Person(phone, IdentityService.createAccount(name, freshUsername(), phone, listOf(this.phone)))
        World.contacts.add(name, phone)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        return person
    }

    /** Opens the chat with a friend from the Contacts tab. */
    fun openChat(name: String): App {
        screen.tap("Contacts").await(name).tap(name).await("[Conversation options]")
        return this
    }
}

private val running = mutableListOf<App>()

/**
 * Prepares the device and services, then launches the app, first closing any app an earlier test
 * left open, so no test inherits its shared session.
 */
fun launch(intent: Intent? = null): App {
    running.toList().forEach { runCatching { it.close() } }
    World.prepare()
    return App(intent).also { running += it }
}

/** Moves the app's clock on by [seconds] in steps of [step], letting background threads answer in between. */
fun App.advance(seconds: Int, step: Int = 1) = repeat(seconds / step) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(step.toLong()))
    Thread.sleep(20)
}

/** Waits for a toast with [text], wherever it showed. */
fun App.toast(text: String) =
    check(screen.until { org.robolectric.shadows.ShadowToast.showedToast(text) }) { "No toast \"$text\":\n${screen.show()}" }

/**
 * Ends the app as a closed process would: background alerts stop and the activity goes, so the
 * shared session of CallRuntime is released before the next test of this JVM launches the app.
 */
fun App.close() {
    running -= this
    BackgroundNotifications.enable(activity, false)
    if (!activity.isDestroyed) controller.destroy()
    screen.idle(1.0)
}
