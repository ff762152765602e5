/*
 * Upkeep while connected (job 19): after the homeserver was out of reach the send queue is
 * retried and the sync restarted with a growing back-off; after a restart the offline backlog is
 * flushed, the display name is brought back to the account's profile name and presence is sent.
 */
package ie.garvevo.chat.messenger

import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.StandInHomeservers
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.SyncServiceStateObserver
import org.robolectric.RobolectricTestRunner
import standin.device.DeviceNetwork
import standin.hosts.IdentityService
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class UpkeepTest {
    private lateinit var app: App
    private val homeserver = StandInHomeservers.at("https://homeserver.example")

    @After
    fun close() {
        DeviceNetwork.online()
        if (::app.isInitialized) app.close()
    }

    @Test
    fun deliveryRecoversAfterTheHomeserverWasOutOfReach() {
        app = launch().signUp()
        val bob = app.friend()
        app.openChat("Bob")
        bob.room(World.me())
        val states = CopyOnWriteArrayList<Pair<SyncServiceState, Long>>()
        checkNotNull(app.activity.sync).state(object : SyncServiceStateObserver {
            override fun onUpdate(state: SyncServiceState) { states += state to SystemClock.elapsedRealtime() }
        })
        DeviceNetwork.offline()
        check(app.screen.until(3.0) { states.lastOrNull()?.first == SyncServiceState.ERROR })
        val failed = states.last().second
        app.screen.type("Message", "Are you there?").tap("Send").await("Retrying automatically")
        // Restarts due at 3 and 9 s wait while the device is offline; the next comes at 21 s.
        app.screen.until { SystemClock.elapsedRealtime() >= failed + 10_000 }
        assertTrue("Retrying automatically" in app.screen.show())
        DeviceNetwork.online()
        app.screen.until { SystemClock.elapsedRealtime() >= failed + 20_500 }
        assertTrue("✓ Sent" in app.screen.show())
        assertEquals(SyncServiceState.ERROR, states.last().first)
        check(app.screen.until(3.0) { states.last().first == SyncServiceState.RUNNING })
    }

    @Test
    fun backlogNameAndPresenceAreKeptAfterRestart() {
        app = launch().signUp("Ann Example")
        val bob = app.friend()
        app.openChat("Bob").screen.type("Message", "See you soon").tap("Send")
            .await("Waiting for this contact to connect")
        // Another device of the account renames it on the homeserver.
        val session = checkNotNull(app.activity.vault.session())
        val device = runBlocking {
            ClientBuilder().homeserverUrl(session.homeserverUrl).build()
                .apply { restoreSession(homeserver.openSession(session.userId)); setDisplayName("Someone Else") }
        }
        app.close()
        bob.accept()
        // The presence Bob sees ages while the app is closed.
        fun age() = IdentityService.live(bob.phone, "presence", World.me()).getInt("age")
        check(app.screen.until { age() >= 2 })
        app = App()
        app.screen.await("[Chats]")
        check(app.screen.until { app.activity.vault.pendingRoomIds().isEmpty() }) { "Backlog not sent" }
        check(app.screen.until { runBlocking { device.displayName() } == "Ann Example" }) { "Name not aligned" }
        device.close()
        check(app.screen.until { age() < 2 }) { "No presence after the restart" }
        app.dismissPrompts().openChat("Bob").screen.await("See you soon").await("✓ Sent")
    }
}
