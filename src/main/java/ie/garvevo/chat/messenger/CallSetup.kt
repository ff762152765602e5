/*
 * Walks a signed-in user through what calls and message alerts need, one step each time the
 * activity calls advance (on resume, on regaining focus and after each permission result): the
 * notification permission (request 805), after which alerts are turned on, the microphone (request
 * 806), then on Android 14 the right to show an incoming call over the lock screen, and last
 * leaving the app out of battery optimisation so calls still arrive in the background. Each step
 * is offered once per install; a step the user declined is not asked again here, and Settings
 * remains the place to change it.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

internal class CallSetup(private val activity: MessengerActivity) {
    private var open: AlertDialog? = null

    /**
     * True the first time a step is offered; the mark is written before asking, so a result that
     * never comes back does not make the step repeat.
     */
    private fun once(step: String): Boolean {
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        if (preferences.getBoolean("callSetup.$step", false)) return false
        preferences.edit().putBoolean("callSetup.$step", true).apply()
        return true
    }

    private fun granted(permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun advance() {
        // Nothing is asked before sign-in, or while an explanation is still on screen.
        if (activity.client == null || open?.isShowing == true) return
        if (BackgroundNotifications.permitted(activity)) {
            if (!BackgroundNotifications.enabled(activity)) {
                BackgroundNotifications.requestEnable(activity)
                activity.startAlertsIfConnected()
            }
        } else if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS) && once("notifications")) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 805)
            return
        }
        if (!granted(Manifest.permission.RECORD_AUDIO) && once("microphone")) {
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 806)
            return
        }
        // The call alert rings over the lock screen through a full-screen intent, which Android 14
        // grants only to apps the user allows.
        if (Build.VERSION.SDK_INT >= 34 && BackgroundNotifications.permitted(activity) &&
            !activity.getSystemService(NotificationManager::class.java).canUseFullScreenIntent() &&
            once("fullScreen")
        ) {
            explain(
                "Show incoming calls",
                "Allow Fonvi to show incoming calls on the lock screen, so you can answer them.",
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${activity.packageName}")),
            )
            return
        }
        if (!activity.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(activity.packageName) &&
            once("battery")
        ) {
            explain(
                "Receive calls in the background",
                "Let Fonvi run without battery restrictions, so calls and messages reach you while the app is closed.",
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}")),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            )
        }
    }

    /**
     * Explains a system setting and opens it, falling back to the general screen when the device
     * has no screen for this app; closing the dialog brings focus back, which advances again.
     */
    private fun explain(title: String, message: String, target: Intent, fallback: Intent? = null) {
        open = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Open settings") { _, _ ->
                val opened = runCatching { activity.startActivity(target) }.isSuccess ||
                    fallback != null && runCatching { activity.startActivity(fallback) }.isSuccess
                if (!opened) activity.suggestCalls()
            }
            .setNegativeButton("Not now", null)
            .show()
    }
}
