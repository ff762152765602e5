/*
 * App updates (job 17): the offer at a fresh start, the download, the signature check, the
 * unknown-sources screen (request 203) and the installer; the daily budget of automatic checks;
 * the rules a listed and downloaded release must pass before it is used.
 */
package ie.garvevo.chat.messenger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.security.KeyStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val installed get() = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    private val updates get() = File(context.cacheDir, "updates")

    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    @Test
    fun offeredUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        app = launch()
        val activity = shadowOf(app.activity)
        app.screen.await("Fonvi 1.3.36").tap("Update")
        // Installing apps is not allowed yet: the unknown-sources screen is asked for with 203.
        check(app.screen.until { activity.peekNextStartedActivityForResult() != null })
        val permission = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivity.action)
        assertEquals(MessengerActivity.UPDATE_PERMISSION_REQUEST, permission.requestCode)
        assertTrue(downloadedUpdate(context).isFile)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(permission.intent, Activity.RESULT_OK, null)
        check(app.screen.until { activity.peekNextStartedActivity() != null })
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${context.packageName}.updates", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateSignedByAnotherKeyIsRefused() {
        app = launch()
        // The installed app is taken to be signed with the stand-ins' TLS certificate instead.
        val trust = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val other = Signature(trust.getCertificate(trust.aliases().nextElement()).encoded)
        installed.signingInfo = SigningInfo(SigningDetails(arrayOf(other), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2))
        app.screen.await("Fonvi 1.3.36").tap("Update")
            .await("The update could not be downloaded or verified. Try again.")
        // Neither the release nor a partial file is kept, and no installer or settings screen opens.
        assertTrue(updates.listFiles().orEmpty().isEmpty())
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }

    @Test
    fun automaticChecksStayWithinTheDailyBudget() {
        val budget = context.getSharedPreferences("automatic_updates", Context.MODE_PRIVATE)
        val today = LocalDate.now().toEpochDay()
        // Yesterday's spent budget does not count today.
        budget.edit().putLong("day", today - 1).putInt("count", 3).commit()
        app = launch()
        app.screen.await("Fonvi 1.3.36").tap("Later")
        assertEquals(1, budget.getInt("count", 0))
        app.close()
        // With today's three checks spent, a start does not ask the service.
        budget.edit().putInt("count", 3).commit()
        app = App()
        app.screen.await("Activate your Fonvi account").idle(3.0)
        assertFalse("Fonvi 1.3.36" in app.screen.show())
        assertEquals(3, budget.getInt("count", 0))
        // A clock moved back to an earlier day refuses the claim; the next day allows one again.
        assertFalse(DailyUpdateBudget.claim(budget, today - 1))
        assertTrue(DailyUpdateBudget.claim(budget, today + 1))
    }

    @Test
    fun releasesAreCheckedBeforeUse() = runBlocking {
        World.prepare()
        val update = checkNotNull(availableUpdate())
        assertEquals("https://updates.example/releases/android/SafeChatAPP-Messenger-Pilot-${update.version}.apk", update.url)
        // Only the URL rebuilt from the version is fetched, and a release the service lacks fails.
        val moved = update.copy(url = "https://updates.example/releases/other/SafeChatAPP-Messenger-Pilot-${update.version}.apk")
        assertEquals("Check failed.", runCatching { downloadUpdate(context, moved) {} }.exceptionOrNull()?.message)
        val missing = AppUpdate("9.9.9", "https://updates.example/releases/android/SafeChatAPP-Messenger-Pilot-9.9.9.apk")
        assertEquals("Update download unavailable", runCatching { downloadUpdate(context, missing) {} }.exceptionOrNull()?.message)
        val reported = mutableListOf<Int?>()
        downloadUpdate(context, update) { reported += it }
        assertEquals(100, reported.last())
        assertEquals(listOf(downloadedUpdate(context)), updates.listFiles().orEmpty().toList())
        val file = downloadedUpdate(context)
        assertTrue(isSignedUpdate(context, file, update.version))
        // Another version than the one expected, or one not newer than the installed app, is refused.
        assertFalse(isSignedUpdate(context, file, "1.3.99"))
        installed.longVersionCode = 9_000_000_000_000L
        assertFalse(isSignedUpdate(context, file))
    }
}
