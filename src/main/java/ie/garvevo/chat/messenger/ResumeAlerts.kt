/*
 * Restarts background notifications after boot or an app update, but only when they are enabled
 * and permitted and a stored session exists.
 */
package ie.garvevo.chat.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ResumeAlerts : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            // Any exception from the checks or start is swallowed, so the receiver never crashes.
            runCatching {
                if (
                    BackgroundNotifications.enabled(context) &&
                    BackgroundNotifications.permitted(context) &&
                    SessionVault(context).session() != null
                ) {
                    BackgroundNotifications.start(context)
                }
            }
        }
    }
}
