/*
 * App updates (job 17): the offer at a fresh start, the download with its progress, the signature
 * check, the unknown-sources screen (request 203) and the installer; the daily budget of automatic
 * checks; the rules a listed and downloaded release must pass before it is used.
 */
package ie.garvevo.chat.messenger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import java.io.File
import java.security.KeyStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val installed get() = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    private val updates get() = File(context.cacheDir, "updates")

    private lateinit var app: App

    @After
    fun close() { if (::app.isInitialized) app.close() }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun offeredUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        app = launch()
        app.screen.await("Fonvi 1.3.36").tap("Update")
        // Installing apps is not allowed yet: the unknown-sources screen is asked for with 203.
        var news = ""
        check(app.screen.until { news += app.device.news {}; "opens: MANAGE_UNKNOWN_APP_SOURCES" in news }) { news }
        // The progress dialog counted the download up to the whole file.
        val progress = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ProgressBar>().single()
        assertEquals(100, progress.progress)
        // The release names the version it was offered as; another expected version is refused.
        assertFalse(isSignedUpdate(context, downloadedUpdate(context), "1.3.99"))
        assertEquals(203, app.device.result(Activity.RESULT_OK))
        val activity = shadowOf(app.activity)
        check(app.screen.until { activity.peekNextStartedActivity() != null })
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${context.packageName}.updates", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun releaseElsewhereNotNewerOrSignedByAnotherKeyIsRefused() {
        // Only the URL rebuilt from the version is fetched.
        val moved = AppUpdate("1.3.36", "https://updates.example/releases/other/SafeChatAPP-Messenger-Pilot-1.3.36.apk")
        assertEquals("Check failed.", runCatching { runBlocking { downloadUpdate(context, moved) {} } }.exceptionOrNull()?.message)
        // The installed app is taken to be newer than the release, then signed with the stand-ins' TLS certificate.
        val trust = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val other = SigningInfo(SigningDetails(arrayOf(Signature(trust.getCertificate(trust.aliases().nextElement()).encoded)), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2))
        app = launch()
        val code = installed.longVersionCode
        listOf({ installed.longVersionCode = 9_000_000_000_000L }, { installed.longVersionCode = code; installed.signingInfo = other }).forEachIndexed { index, change ->
            if (index > 0) { app.close(); app = App() }
            change()
            app.screen.await("Fonvi 1.3.36").tap("Update")
                .await("The update could not be downloaded or verified. Try again.")
            // Neither the release nor a partial file is kept, and no installer or settings screen opens.
            assertTrue(updates.listFiles().orEmpty().isEmpty())
            assertEquals("", app.device.news {})
        }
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
        // With today's three checks spent, or a day ahead of the clock (set back), a start does not ask the service.
        for ((day, count) in listOf(today to 3, today + 1 to 0)) {
            budget.edit().putLong("day", day).putInt("count", count).commit()
            app.close()
            app = App()
            app.screen.await("Activate your Fonvi account").idle(3.0)
            assertFalse("Fonvi 1.3.36" in app.screen.show())
            assertEquals(day to count, budget.getLong("day", 0) to budget.getInt("count", 0))
        }
    }
}
