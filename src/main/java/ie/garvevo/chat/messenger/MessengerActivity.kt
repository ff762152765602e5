/*
 * Hosts the messenger's single-window UI and ties Android lifecycle callbacks to the chat client,
 * sync, calls, notifications and media helpers. onCreate builds a fixed layout of a top chat bar,
 * a scrolling content column and a bottom bar, then reconnects from a stored session or starts the
 * phone check. Later screens draw into these shared views and read or write the state holders kept
 * as fields, so the views must exist before either connect path runs. Foreground-only work such as
 * presence, inbox refresh and typing starts in onResume and stops in onPause, directory and media
 * work follow onStart and onStop, and onDestroy cancels the coroutine scope and closes the
 * listeners and the room. Permission and activity results are routed by request code to the helper
 * that asked for them.
 */
package ie.garvevo.chat.messenger

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncService

class MessengerActivity : Activity() {
    /**
     * Column inside the scroll view that holds the current page's views.
     */
    internal lateinit var screen: LinearLayout
    internal lateinit var chatBar: LinearLayout
    internal lateinit var status: TextView
    internal lateinit var scroll: ScrollView
    internal lateinit var bottom: LinearLayout
    /**
     * Null until a session is connected, and many callbacks below skip their work while it is
     * null.
     */
    internal var client: Client? = null
    internal var conversation: PrivateRoom? = null
    internal var sync: SyncService? = null
    internal var pulse: Job? = null
    /**
     * Mirrors onResume and onPause, and is checked again inside posted or delayed work before that
     * work acts.
     */
    internal var resumed = false
    internal var stopTyping: (() -> Unit)? = null
    internal val links = NavigationState()
    internal val updates = UpdateState()
    internal val delivery = SyncState()
    internal val directState = DirectState()
    internal val inboxState = InboxState()
    internal val directoryState = DirectoryState()
    internal val blockState = BlockState()
    internal var blocked = setOf<String>()
    /**
     * When set, the next onResume clears it and reopens the Settings tab, so the tab is redrawn
     * after the user returns from outside the activity.
     */
    internal var notificationSettingsOpen = false
    internal var voiceCalls: VoiceCalls? = null
    internal var currentPeer: String? = null
    /**
     * When set, the back press calls it instead of the default handling.
     */
    internal var leaveChat: (() -> Unit)? = null
    internal var recoveryJob: Job? = null
    internal var groupInvites: LinearLayout? = null
    internal var groupScreen: LinearLayout? = null
    /**
     * Lazy, so the palette is resolved from the activity only on first use.
     */
    internal val palette by lazy { Palette.forContext(this) }
    internal val media by lazy {
        // Takes lambdas instead of values so the helper reads the client and conversation current
        // at each call, not the ones at construction.
        ChatMedia(this, tasks, { client }, { conversation })
    }
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failed child from cancelling its
     * siblings. The whole scope is cancelled in onDestroy.
     */
    internal val tasks = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * These getters read the palette on every access rather than caching colours.
     */
    internal val canvas get() = palette.canvas
    internal val ink get() = palette.ink
    internal val muted get() = palette.muted
    internal val accent get() = palette.accent
    internal val pale get() = palette.pale
    internal val vault by lazy { SessionVault(this) }
    internal val identity by lazy { IdentityApi(vault, "https://homeserver.example") }
    private val addressBook by lazy { AddressBook(this) }
    internal val simChoice by lazy { SimChoice(this) }
    internal val callSetup by lazy { CallSetup(this) }

    enum class Tab(val title: String) {
        CHATS("Chats"),
        CONTACTS("Contacts"),
        CALLS("Calls"),
        SETTINGS("Settings")
    }

    @Deprecated("Legacy Android navigation")
    override fun onBackPressed() {
        // The invoked lambda returns a non-null Unit, so the default back handling runs only when
        // leaveChat is null.
        leaveChat?.invoke() ?: super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveNavigation(intent)
    }

    /**
     * Carries the pending link across a configuration change, and onCreate reads it back through
     * lastNonConfigurationInstance.
     */
    override fun onRetainNonConfigurationInstance(): Any? = links.pendingLink

    companion object {
        const val CONTACT_REQUEST = 201
        const val DIRECTORY_PERMISSION = 202
        const val UPDATE_PERMISSION_REQUEST = 203
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        voiceCalls?.foreground(true)
        BackgroundNotifications.setVisibleRoom(conversation?.roomId())
        // Resets every stalled timestamp to zero and keeps the keys, iterating over a copy of the
        // key set while writing into the map.
        delivery.stalled.keys.toList().forEach { delivery.stalled[it] = 0L }
        if (notificationSettingsOpen) {
            notificationSettingsOpen = false
            client?.let { inbox(it, Tab.SETTINGS) }
        }
        // Alerts start only while connected, and the check is repeated here because onResume can
        // run before a session exists.
        if (client != null) BackgroundNotifications.start(this)
        suggestCalls()
        startPresence()
        routeLink()
    }

    override fun onPause() {
        resumed = false
        voiceCalls?.foreground(false)
        BackgroundNotifications.setVisibleRoom(null)
        // Stops the presence pulse and inbox refresh, and clears the check and online caches so
        // the next resume fetches fresh values.
        pulse?.cancel()
        inboxState.inboxRefresh?.cancel()
        inboxState.checkedAt.clear()
        inboxState.onlineUntil.clear()
        stopTyping?.invoke()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for the window to use it.
        if (palette.dark) setTheme(android.R.style.Theme_Material_NoActionBar)
        super.onCreate(savedInstanceState)
        // The retained link is restored before receiveNavigation reads the launch intent.
        links.pendingLink = lastNonConfigurationInstance as? FonviLink
        receiveNavigation(intent)
        // Restores the flag saved in onSaveInstanceState, and it is false on a fresh start.
        updates.awaitingInstallPermission =
            savedInstanceState?.getBoolean("awaitingInstallPermission") == true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.setDecorFitsSystemWindows(false)
        }
        screen = stack().apply {
            setPadding(dp(20), dp(12), dp(20), dp(20))
        }
        scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            addView(screen)
        }
        chatBar = stack().apply { setBackgroundColor(palette.surface) }
        bottom = stack().apply { setBackgroundColor(palette.surface) }
        val content = stack().apply {
            setBackgroundColor(canvas)
            addView(chatBar)
            addView(
                scroll,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            // The -1 width is MATCH_PARENT, so the bottom bar spans the width at its natural
            // height.
            addView(this@MessengerActivity.bottom, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Pads by the combined system bars, cutout and keyboard, so the bottom bar
                    // rises with the IME. Below API 30 no padding is applied, and the insets are
                    // returned unconsumed.
                    val safe = insets.getInsets(
                        WindowInsets.Type.systemBars() or
                            WindowInsets.Type.displayCutout() or
                            WindowInsets.Type.ime()
                    )
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                }
                insets
            }
        }
        setContentView(content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The first argument is the value and the second the mask. A light palette sets both
            // light-bar flags so the icons turn dark, and a dark palette clears both.
            window.insetsController?.setSystemBarsAppearance(
                if (!palette.dark) {
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                } else {
                    0
                },
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        }
        // Triggers an insets pass so the listener pads the content on first layout.
        content.requestApplyInsets()
        // Any failure reading the vault is treated as having no session.
        val session = runCatching { vault.session() }.getOrNull()
        if (session != null) reconnect(session) else checkPhoneSession()
    }

    internal fun startAlertsIfConnected() {
        if (client != null && resumed) BackgroundNotifications.start(this)
    }

    internal fun suggestCalls() {
        // Posted so it runs after the current frame, and both conditions are checked at run time
        // rather than when posted.
        window.decorView.post {
            if (resumed && hasWindowFocus()) callSetup.advance()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            suggestCalls()
            showPendingUpdate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("awaitingInstallPermission", updates.awaitingInstallPermission)
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes 805 and 806 both end in suggestCalls, but only 805 enables background alerts when
        // they are permitted. The return keeps them out of the checks below.
        if (requestCode == 805 || requestCode == 806) {
            if (
                requestCode == 805 &&
                BackgroundNotifications.permitted(this)
            ) {
                BackgroundNotifications.requestEnable(this)
                if (resumed && client != null) BackgroundNotifications.start(this)
            }
            suggestCalls()
            return
        }
        if (requestCode == 721) {
            simChoice.show()
            return
        }
        if (requestCode == VoiceCalls.MIC) {
            // Only the first result counts, and an empty result array counts as denied.
            voiceCalls?.granted(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            return
        }
        if (requestCode == 2304) {
            // There is no return here, so control falls through to the checks below, which do not
            // match this code.
            media.permissionResult(
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            )
        }
        if (
            requestCode == 804 &&
            BackgroundNotifications.permitted(this)
        ) {
            BackgroundNotifications.enable(this, true)
            client?.let { inbox(it, Tab.SETTINGS) }
        }
        if (
            requestCode == DIRECTORY_PERMISSION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            // Redraws the directory only if a contacts panel is still on screen.
            client?.let { client -> directoryState.contactsPanel?.let { showContactDirectory(client, it) } }
        }
    }

    override fun onStart() {
        super.onStart()
        checkUpdatesOnOpen()
        watchAvailability()
        // onStop cancels the directory jobs, so the directory is redrawn each time the activity
        // becomes visible again.
        client?.let { client ->
            directoryState.contactsPanel?.let { showContactDirectory(client, it) }
        }
    }

    override fun onStop() {
        // Jobs are nulled after cancelling so later code finds none running.
        media.stop()
        directoryState.contactsJob?.cancel()
        directoryState.contactsJob = null
        directoryState.watchJob?.cancel()
        directoryState.watchJob = null
        super.onStop()
    }

    @Deprecated("Android Activity result callback for the system phone picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2301 || requestCode == 2302 || requestCode == 2303) {
            // The URI is null when the pick was cancelled or returned no data, and the media
            // helper receives it either way.
            val uri = data?.data.takeIf { resultCode == RESULT_OK }
            media.result(requestCode, uri)
            return
        }
        if (requestCode == UPDATE_PERMISSION_REQUEST) {
            // Acts only on an outstanding request, and clearing the flag first handles each
            // request once.
            if (!updates.awaitingInstallPermission) return
            updates.awaitingInstallPermission = false
            if (packageManager.canRequestPackageInstalls()) {
                tasks.launch { openAndroidInstaller() }
            } else {
                status.text = "Allow Fonvi to install this update, then try again."
            }
            return
        }
        // Only successful contact picks continue, and only while a client is connected.
        if (requestCode != CONTACT_REQUEST || resultCode != RESULT_OK) return
        val client = client ?: return
        val selected = data?.data ?: return
        // Accepts only content URIs from the contacts provider, and anything else is dropped
        // silently.
        if (selected.scheme != ContentResolver.SCHEME_CONTENT ||
            selected.authority != ContactsContract.AUTHORITY
        ) return
        tasks.launch {
            val numbers = try {
                withContext(Dispatchers.IO) {
                    addressBook.numbersForSelection(
                        selected,
                        checkSelfPermission(android.Manifest.permission.READ_CONTACTS) ==
                            PackageManager.PERMISSION_GRANTED
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so cancelling the scope still stops this coroutine. Any
                // other error yields an empty list.
                throw error
            } catch (error: Exception) {
                emptyList()
            }
            // With zero or one number the dialog opens directly, with null when there is none.
            // With three numbers a picker lists all three, and tapping index 1 passes numbers[1].
            if (numbers.size <= 1) contactDialog(client, numbers.firstOrNull())
            else AlertDialog.Builder(this@MessengerActivity)
                .setTitle("Choose a phone number")
                .setItems(numbers.toTypedArray()) { _, index ->
                    contactDialog(client, numbers[index])
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    override fun onDestroy() {
        // Call handling is detached before the scope is cancelled. Each listener is cancelled and
        // then closed, the room is closed, and super.onDestroy runs last.
        voiceCalls?.detach(this)
        tasks.cancel()
        delivery.syncObserver?.cancel()
        delivery.syncObserver?.close()
        delivery.queueListener?.cancel()
        delivery.queueListener?.close()
        blockState.blockListener?.cancel()
        blockState.blockListener?.close()
        conversation?.close()
        CallRuntime.release(this)
        super.onDestroy()
    }

}
