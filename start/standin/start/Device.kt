/*
 * The system's part around the app under Robolectric, as a phone plays it: permission prompts and
 * the user's answer to them, the screens the app starts (its own activities and services run, other
 * apps' screens wait for a result), posted notifications and their taps, and the system's broadcasts. The start and the tests share it.
 */
package standin.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class Device(private val activity: () -> Activity) {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notices get() = app.getSystemService(NotificationManager::class.java)
    private var prompt: ShadowActivity.PermissionsRequest? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val waiting = mutableListOf<ShadowActivity.IntentForResult>()
    private val services = mutableMapOf<String, Service>()

    /** The user answers the open permission prompt (of [code], when given) as the system's dialog returns it. */
    fun answer(grant: Boolean, code: Int? = null): Int {
        val asked = checkNotNull(shadowOf(activity()).lastRequestedPermission?.takeIf { it !== answered }) { "No permission prompt is open" }
        check(code == null || asked.requestCode == code) { "The open prompt is ${asked.requestCode}, not $code" }
        answered = asked
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Delivered as the system's prompt returns it, which also ends the activity's pending request.
        val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { if (grant) 0 else -1 })
        shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result)
        return asked.requestCode
    }

    /**
     * What the app asked of the system since the last look, one line each: a new permission prompt,
     * another app's screen it opened. Its own activities go to [open] and its services run.
     */
    fun news(open: (Intent) -> Unit): String = buildString {
        shadowOf(activity()).lastRequestedPermission?.takeIf { it !== prompt }?.let {
            prompt = it
            append("── asks permission ${it.requestCode}: ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}\n")
        }
        val seen = mutableListOf<Intent>()
        val instrumentation = shadowOf(activity())
        while (true) {
            val started = instrumentation.nextStartedActivityForResult ?: break
            seen += started.intent
            // The permission dialog is the prompt itself, shown above.
            if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            if (mine(started.intent)) open(started.intent) else {
                if (started.requestCode >= 0) waiting += started
                append("── opens: ${describe(started.intent)}")
                append(if (started.requestCode >= 0) " (for result ${started.requestCode})\n" else "\n")
            }
        }
        while (true) {
            val intent = instrumentation.nextStartedActivity ?: break
            if (seen.any { it === intent }) continue
            if (mine(intent)) open(intent) else append("── opens: ${describe(intent)}\n")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }.onStartCommand(intent, 0, 1)
        }
        while (true) {
            val name = shadowOf(app).nextStoppedService?.component?.className ?: break
            services.remove(name)?.onDestroy()
        }
    }

    private fun mine(intent: Intent) = intent.component?.packageName == app.packageName

    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action?.replace("android.intent.action.", "ACTION_")?.replace("android.settings.", ""),
        intent.dataString, intent.type,
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "[${describe(it)}]" },
    ).joinToString(" ")

    /** The screen that waits for a result ([codes] narrow which) returns [code] with [data], and goes. */
    fun result(code: Int, data: Intent? = null, codes: IntRange? = null): Int {
        val started = checkNotNull(waiting.lastOrNull { codes == null || it.requestCode in codes }) { "No screen waits for a result" }
        waiting -= started
        // The unknown-sources screen returns OK once the user let the app install updates.
        if (started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && code == Activity.RESULT_OK) {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        }
        shadowOf(activity()).receiveResult(started.intent, code, data)
        return started.requestCode
    }

    /** A new activity runs the app: prompts and screens of the old one are gone with it. */
    fun forget() { waiting.clear(); prompt = null; answered = null }

    /** The posted notifications, numbered from 1: channel, title, text and [actions]. */
    fun notifications(): String = notices.activeNotifications.withIndex().joinToString("") { (index, posted) ->
        val it = posted.notification
        "${index + 1}. ${it.channelId} · ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} · " +
            "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" + (it.actions ?: emptyArray()).joinToString("") { a -> " [${a.title}]" } + "\n"
    }.ifEmpty { "no notifications\n" }

    /** The user taps notification [number] or its [action], which fires its intent as the system does. */
    fun tapNotification(number: Int, action: String? = null) {
        val posted = notices.activeNotifications[number - 1]
        val it = posted.notification
        val intent = if (action == null) checkNotNull(it.contentIntent) { "The notification takes no tap" }
        else it.actions.first { a -> a.title.toString().equals(action, ignoreCase = true) }.actionIntent
        if (it.flags and Notification.FLAG_AUTO_CANCEL != 0) notices.cancel(posted.tag, posted.id)
        if (shadowOf(intent).isBroadcast) broadcast(shadowOf(intent).savedIntent) else intent.send()
    }

    /** The system sends [intent] to the receiver that the manifest declares for it (or that it names). */
    fun broadcast(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
        (Class.forName(name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }
}
