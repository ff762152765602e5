/*
 * Voice calls (job 14) against a friend whose client dials, answers and renegotiates through
 * AudioLink and raw call events, with the WebRTC stand-in carrying the media.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import standin.hosts.IdentityService
import standin.start.Person
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val application get() = RuntimeEnvironment.getApplication()
    private val audio get() = application.getSystemService(AudioManager::class.java)
    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    /** Signed in, with the call setup prompts declined, in the chat with Bob. */
    private fun inChat(microphone: Boolean = true): Person {
        if (microphone) shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app = launch().signUp()
        if (!microphone) shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        return app.friend().also { app.openChat("Bob") }
    }

    private fun joined(bob: Person) {
        val room = bob.room(World.me()).id()
        check(app.screen.until { app.activity.voiceCalls?.readyToCall(room) == true }) { "Room never ready for calls" }
    }

    private fun dialAndAnswer(bob: Person) {
        app.screen.tap("Audio call").await("Calling…")
        check(app.screen.until { runCatching { bob.answer(World.me()) }.isSuccess }) { "No offer reached Bob" }
        app.screen.await("[Mute]")
    }

    @Test
    fun dialAnswerMuteSpeakerEndAndReportUsage() {
        val bob = inChat().also(::joined)
        dialAndAnswer(bob)
        // The app's foreground service runs, with its ongoing notification, while the call lasts.
        app.device.news {}
        assertTrue("Fonvi call in progress" in app.device.notifications())
        app.screen.tap("Mute").await("[Unmute]")
        app.screen.tap("Speaker")
        app.toast("Speaker unavailable")
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()),
        )
        app.screen.tap("Speaker").await("[Speaker on]")
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        val call = checkNotNull(app.activity.voiceCalls?.current).id
        app.advance(60)
        app.screen.tap("End call")
        app.toast("Call ended")
        check(app.screen.until { IdentityService.callUsage(call)?.optBoolean("finished") == true })
        assertTrue(IdentityService.callUsage(call)!!.getLong("seconds") in 58..70)
        // Audio routing is restored and the foreground service stopped with its notification.
        assertNull(audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        app.device.news {}
        assertFalse("Fonvi call in progress" in app.device.notifications())
    }

    @Test
    fun incomingCallRingsIsAcceptedAndEndsWhenTheRelayExpires() {
        val bob = inChat().also(::joined)
        bob.dial(World.me())
        app.screen.await("Incoming audio call").tap("Accept").await("[Mute]")
        // The callee only asks for a refresh from 510 s; the relay grant ends the call at 590 s.
        app.advance(580, step = 2)
        app.screen.await("[End call]")
        app.advance(20, step = 2)
        app.toast("Audio relay access expired")
        check("[End call]" !in app.screen.show())
    }

    @Test
    fun declinedMissedAndUnansweredCallsEnd() {
        val bob = inChat().also(::joined)
        bob.dial(World.me())
        app.screen.await("Incoming audio call").tap("Decline")
        app.toast("Declined")
        bob.dial(World.me())
        app.screen.await("Incoming audio call")
        app.advance(46)
        app.toast("Missed call")
        check("Incoming audio call" !in app.screen.show())
        app.screen.tap("Audio call").await("Calling…")
        app.advance(46)
        app.toast("No answer")
        check("Calling…" !in app.screen.show())
    }

    @Test
    fun callNeedsSyncedRoomMicrophoneAndAudioFocus() {
        val bob = inChat(microphone = false)
        app.screen.tap("Audio call")
        app.toast("Wait for the encrypted conversation to sync.")
        joined(bob)
        // The microphone is asked with 663: denied, no call; granted, the waiting call goes on.
        app.screen.tap("Audio call")
        app.device.answer(false, 663)
        app.toast("Microphone permission is required for calls.")
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        app.screen.tap("Audio call")
        app.device.answer(true, 663)
        app.toast("Could not connect the audio call.")
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        dialAndAnswer(bob)
        // Another app taking the audio focus ends the call.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        app.toast("Call interrupted")
    }

    @Test
    fun callRenegotiatesOnNetworkChangeAndAfterThePeerDrops() {
        val bob = inChat().also(::joined)
        dialAndAnswer(bob)
        val calls = checkNotNull(app.activity.voiceCalls)
        val call = checkNotNull(calls.current)
        val first = call.link
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        check(app.screen.until { call.liveRevision == 1 }) { "No renegotiation after the network changed" }
        assertNotSame(first, call.link)
        // Bob's link goes silent: stalled audio and the lost connection lead to another renewal.
        bob.drop()
        check(app.screen.until { call.liveRevision == 2 }) { "No renegotiation after the peer dropped" }
        app.screen.await("Audio only  ·  Private relay").await("[End call]")
        assertSame(call, calls.current)
    }
}
