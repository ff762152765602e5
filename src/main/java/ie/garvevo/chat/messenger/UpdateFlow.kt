/*
 * Offers, downloads and hands an app update to the Android installer from MessengerActivity. An
 * automatic check runs on IO when the daily budget allows it, stores the update as pending and
 * shows it only while the window has focus. Accepting the offer starts a download job behind a
 * progress dialog, then checks the signature before opening the installer or the unknown-sources
 * settings screen. The fields in updates act as guards so that only one check, offer or download
 * runs at a time.
 */
package ie.garvevo.chat.messenger

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun MessengerActivity.checkUpdatesOnOpen() {
    // Returns early while a check is running, a download is active or the install-permission
    // screen is awaited, so flows never overlap.
    if (updates.automaticCheck?.isActive == true || updates.awaitingInstallPermission || updates.updateDownloadJob?.isActive == true) return
    updates.automaticCheck = tasks.launch {
        try {
            val update = withContext(Dispatchers.IO) {
                val budget = getSharedPreferences("automatic_updates", Context.MODE_PRIVATE)
                // The network is queried only when DailyUpdateBudget.claim accepts the
                // "automatic_updates" preferences; otherwise the result is null and nothing is
                // shown.
                if (DailyUpdateBudget.claim(budget)) availableUpdate() else null
            }
            if (update != null) {
                // An update whose version equals offeredUpdate becomes a null pending update, so
                // showPendingUpdate returns without offering the same version twice.
                updates.pendingUpdate = update.takeIf { it.version != updates.offeredUpdate }
                showPendingUpdate()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still ends the job instead of being swallowed by the
            // Exception branch.
            throw e
        } catch (e: Exception) {
            // Automatic checks fail silently.
        }
    }
}

internal fun MessengerActivity.showPendingUpdate() {
    val update = updates.pendingUpdate ?: return
    // The update stays pending when the window lacks focus or the activity is finishing, so a
    // later call can still show it.
    if (!hasWindowFocus() || isFinishing) return
    offerUpdate(update)
}

internal fun MessengerActivity.offerUpdate(update: AppUpdate) {
    if (updates.updateDownloadJob?.isActive == true || updates.awaitingInstallPermission) return
    // Recording the version before the dialog appears means tapping "Later" still counts as
    // offered.
    updates.pendingUpdate = null
    updates.offeredUpdate = update.version
    AlertDialog.Builder(this)
        .setTitle("Fonvi ${update.version}")
        .setMessage("Download the update here and confirm installation in Android.")
        .setNegativeButton("Later", null)
        .setPositiveButton("Update") { _, _ -> installAppUpdate(update) }
        .show()
}

private fun MessengerActivity.installAppUpdate(update: AppUpdate) {
    val message = text("Downloading update…")
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        // The bar stays indeterminate until the first non-null progress value arrives.
        isIndeterminate = true
    }
    val content = stack().apply {
        setPadding(dp(24), dp(8), dp(24), dp(12))
        addView(message)
        addView(progress, LinearLayout.LayoutParams(-1, dp(12)))
    }
    val dialog = AlertDialog.Builder(this)
        .setTitle("Fonvi ${update.version}")
        .setView(content)
        .setNegativeButton("Cancel") { _, _ -> updates.updateDownloadJob?.cancel() }
        .setOnCancelListener { updates.updateDownloadJob?.cancel() }
        .show()
    updates.updateDownloadJob = tasks.launch {
        try {
            withContext(Dispatchers.IO) {
                downloadUpdate(this@installAppUpdate, update) { value ->
                    withContext(Dispatchers.Main) {
                        if (value != null) {
                            progress.isIndeterminate = false
                            progress.progress = value
                            message.text = if (value == 100) "Checking the update…" else "Downloading update… $value%"
                        }
                    }
                }
            }
            dialog.dismiss()
            openAndroidInstaller()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.text = "The update could not be downloaded or verified. Try again."
        } finally {
            dialog.dismiss()
            // Clearing the job lets checkUpdatesOnOpen and offerUpdate run again.
            updates.updateDownloadJob = null
        }
    }
}

internal suspend fun MessengerActivity.openAndroidInstaller() {
    val file = downloadedUpdate(this)
    if (!withContext(Dispatchers.IO) { isSignedUpdate(this@openAndroidInstaller, file) }) {
        status.text = "This update is unavailable. Check for updates again."
        return
    }
    try {
        if (!packageManager.canRequestPackageInstalls()) {
            // While this flag is set, automatic checks and new offers are blocked; the catch below
            // clears it if launching fails.
            updates.awaitingInstallPermission = true
            startActivityForResult(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", packageName, null),
                ),
                // Request code for the install-permission screen.
                MessengerActivity.UPDATE_PERMISSION_REQUEST,
            )
            return
        }
        // The authority is the package name plus ".updates"; the content URI, clipData and
        // read-grant flag let the installer read the app's private file.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                clipData = ClipData.newRawUri("Fonvi update", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
    } catch (e: Exception) {
        updates.awaitingInstallPermission = false
        status.text = "Android could not open the update installer."
    }
}
