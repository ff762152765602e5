/*
 * Drives the encrypted message backup screens: a status screen that offers to create or restore a
 * backup, a screen that shows a newly generated recovery key, and a screen that restores with an
 * entered key. A generated key is saved in vault as unsaved before it is shown, and it is cleared
 * only when the user confirms, so keyBackup shows it again on every visit until then. Encryption
 * calls run on the IO dispatcher inside use blocks that close each handle, and UI changes happen
 * after returning.
 */
package ie.garvevo.chat.messenger

import android.text.InputType
import android.view.View
import android.view.WindowManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.EnableRecoveryProgressListener
import org.matrix.rustcomponents.sdk.RecoveryState

suspend fun MessengerActivity.keyBackup(connected: Client) {
    reset("Encrypted message backup")
    val userId = connected.session().userId
    // A key generated earlier but not yet confirmed as saved is shown again.
    val unsaved = vault.unsavedRecoveryKey(userId)
    if (unsaved != null) {
        showBackupKey(connected, userId, unsaved)
        return
    }

    action("Restore with a recovery key") { restoreKeyBackup(connected) }
    action("Back to settings") { inbox(connected, MessengerActivity.Tab.SETTINGS) }

    // Both values come from one encryption handle and are read off the main thread before the
    // screen decides which message or action to show.
    val (state, backupExists) = withContext(Dispatchers.IO) {
        connected.encryption().use { encryption ->
            encryption.recoveryState() to encryption.backupExistsOnServer()
        }
    }

    when {
        // Checked before backupExists, so a device with recovery enabled gets only this status
        // line. The create action appears only when recovery is off and the server has no backup.
        state == RecoveryState.ENABLED ->
            status.text = "Encrypted backup is enabled on this device."

        backupExists ->
            status.text = "An encrypted backup exists. Restore it using your recovery key."

        else -> action("Create encrypted backup", primary = true) {
            status.text = "Creating encrypted backup…"
            // Captured so that the progress listener, which may run off the main thread, can post
            // text changes through runOnUiThread.
            val progress = status
            val generated = withContext(Dispatchers.IO) {
                connected.encryption().use { encryption ->
                    if (encryption.backupExistsOnServer())
                        // Checked again at tap time, because a backup may have appeared since the
                        // screen was built. Throwing here stops before any key is generated.
                        throw IdentityFailure("A backup already exists. Restore it with your recovery key.")
                    encryption.enableRecovery(
                        waitForBackupsToUpload = false,
                        passphrase = null,
                        progressListener = object : EnableRecoveryProgressListener {
                            override fun onUpdate(update: EnableRecoveryProgress) {
                                if (update is EnableRecoveryProgress.BackingUp) {
                                    runOnUiThread { progress.text = "Uploading encrypted keys…" }
                                }
                            }
                        },
                    )
                }
            }
            // Persisted before display, so that if the app stops before confirmation,
            // unsavedRecoveryKey returns this key and keyBackup shows it again.
            withContext(Dispatchers.IO) { vault.saveUnsavedRecoveryKey(userId, generated) }
            showBackupKey(connected, userId, generated)
        }
    }
}

private fun MessengerActivity.showBackupKey(
    connected: Client,
    userId: String,
    key: String,
) {
    reset("Save your recovery key")
    // Keeps the key out of screenshots and the recent-apps preview.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    screen.addView(
        text(
            "Store this key somewhere private. You will need it to decrypt older messages on a new device.",
        ),
    )
    screen.addView(
        text(key, 22f).apply {
            // Keeps the autofill service from capturing the displayed key.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        },
    )
    action("I've saved my recovery key", primary = true) {
        withContext(Dispatchers.IO) { vault.clearUnsavedRecoveryKey(userId) }
        inbox(connected, MessengerActivity.Tab.SETTINGS)
    }
}

fun MessengerActivity.restoreKeyBackup(connected: Client) {
    reset("Restore encrypted history")
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    screen.addView(
        text("Enter the recovery key you saved when you enabled encrypted backup."),
    )
    val input = field(
        "Recovery key",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
    ).apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO }

    action("Restore history", primary = true) {
        // Trimming drops stray whitespace around a pasted key.
        val recoveryKey = input.text.toString().trim()
        if (recoveryKey.isBlank()) throw IdentityFailure("Enter your recovery key.")
        status.text = "Restoring encrypted keys…"
        try {
            withContext(Dispatchers.IO) {
                connected.encryption().use { it.recover(recoveryKey) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw IdentityFailure("Could not restore the backup. Check your recovery key and connection.")
        }
        // Clears the entered key from the field once recovery has succeeded.
        input.text.clear()
        inbox(connected)
        status.text = "Encrypted backup restored."
    }
    action("Continue to chats") { inbox(connected) }
}
