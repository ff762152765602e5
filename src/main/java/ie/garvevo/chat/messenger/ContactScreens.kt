/*
 * Builds the messenger's contact screens as extensions on MessengerActivity. These are a
 * permission prompt or a searchable directory of mutual contacts, a phone-number declaration
 * screen, a panel tracking one watched number, and a lookup dialog. showContactDirectory collects
 * ContactSync.updates in a job held in directoryState and rebuilds a DirectoryIndex on each Ready
 * result; showContactDirectoryRender then filters that index on every keystroke. Identity lookups
 * run inside withContext(Dispatchers.IO), and views are touched only after it returns. Each job
 * checks that the panel or status view it was built for is still current before writing to it.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client

/**
 * Returns a search field whose callback receives the whole current text after every edit,
 * including when it is cleared, not just the changed part.
 */
fun MessengerActivity.directorySearch(hint: String, changed: (String) -> Unit) =
    editField(hint).apply {
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
        compoundDrawableTintList = ColorStateList.valueOf(muted)
        compoundDrawablePadding = dp(10)
        minHeight = dp(48)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = changed(s.toString())
        })
    }

fun MessengerActivity.showContactDirectory(connected: Client, panel: LinearLayout) {
    // Call mode comes only from the panel tag; openContact checks the same "calls" tag to abandon
    // dialing once the panel changes.
    val voiceCall = panel.tag == "calls"
    // Cancels the previous collector so two subscriptions never write into the rebuilt panel.
    directoryState.contactsJob?.cancel()
    panel.removeAllViews()
    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        panel.addView(text(
            "Allow access to sync phone numbers with our server in the " +
                "background and find mutual contacts.",
        ))
        panel.addView(control("Allow contact access", primary = true).apply {
            setOnClickListener {
                val preferences = getPreferences(Context.MODE_PRIVATE)
                // Once the flag is set and no rationale is offered, the system will not show the
                // permission dialog again, so the tap opens this app's settings page instead.
                if (preferences.getBoolean("askedForContacts", false) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                ) {
                    startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ))
                    return@setOnClickListener
                }
                // The flag is written before the request so the next tap can tell a first ask from
                // a permanent denial.
                preferences.edit().putBoolean("askedForContacts", true).apply()
                requestPermissions(
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    MessengerActivity.DIRECTORY_PERMISSION,
                )
            }
        })
        if (identity.hasCookie) ContactSync.refresh(applicationContext)
        return
    }
    // Shared with the search callback; it stays null until the first Ready result, so typing
    // before then renders nothing.
    var directory: DirectoryIndex? = null
    val results = stack()
    val search = directorySearch(
        if (voiceCall) "Search people to call" else "Search contacts",
    ) { showContactDirectoryRender(directory, results, voiceCall, connected, it) }
    panel.addView(search)
    val counts = text("Waiting for contact sync and a network connection…", 13f).apply {
        setTextColor(muted)
    }
    panel.addView(counts)
    panel.addView(control("Refresh contacts").apply {
        setOnClickListener {
            counts.text = "Refreshing contacts…"
            ContactSync.refresh(applicationContext)
        }
    })
    panel.addView(results)
    // UNDISPATCHED runs the collector up to its first suspension right away, so it is subscribed
    // before ContactSync.refresh is called at the end.
    directoryState.contactsJob = tasks.launch(start = CoroutineStart.UNDISPATCHED) {
        ContactSync.updates.collect { result ->
            if (directoryState.contactsPanel !== panel) return@collect
            directory = null
            results.removeAllViews()
            counts.text = ""
            // Permission is checked again on every update, because it can be revoked while this
            // screen is open.
            if (!ContactSync.allowed(this@showContactDirectory)) {
                results.addView(text("Contact access is off."))
                return@collect
            }
            when (result) {
                DirectoryResult.Denied ->
                    results.addView(text("Allow contact access to refresh."))
                DirectoryResult.NoNumber -> {
                    results.addView(text("Add your number to find people who also have you saved."))
                    action("Add my phone number", results) {
                        declareNumber(connected)
                    }
                }
                is DirectoryResult.Error -> results.addView(text(result.reason))
                is DirectoryResult.Ready -> {
                    // Blocked Matrix ids are dropped before indexing, so they appear neither in
                    // results nor in the match count.
                    val shareable = result.contacts.filterNot {
                        blocked.contains(it.matrixId)
                    }
                    // The count is of phone numbers checked, not of matches; with 0 the
                    // address-book message is shown instead.
                    val total = result.count
                    counts.text = if (total == 0)
                        "No phone numbers found in this address book."
                    else "Numbers checked: $total"
                    // The sync time is appended in every Ready case, including when no numbers
                    // were found.
                    counts.append(" · Synced ${DateFormat.getTimeFormat(this@showContactDirectory).format(Date())}")
                    val index = DirectoryIndex(shareable, blocked)
                    directory = index
                    // Re-renders with whatever is already typed, so a query entered before the
                    // sync finished still applies.
                    showContactDirectoryRender(
                        index,
                        results,
                        voiceCall,
                        connected,
                        search.text.toString(),
                    )
                    watchAvailability()
                }
            }
        }
    }
    // Triggers a sync only after the collector above is in place.
    ContactSync.refresh(applicationContext)
}

private fun MessengerActivity.showContactDirectoryRender(
    directory: DirectoryIndex?,
    results: LinearLayout,
    voiceCall: Boolean,
    client: Client,
    query: String,
) {
    // With no index yet, the results are left untouched.
    directory ?: return
    results.removeAllViews()
    val matches = directory.matching(query)
    results.addView(section("Mutual contacts · ${matches.size}"))
    if (matches.isEmpty()) {
        // An empty index and a query that filters everything out get different messages.
        results.addView(
            if (directory.size == 0) text("No mutual contacts on Fonvi yet.", 14f)
            else text("No matching contacts", 14f),
        )
    }
    matches.forEach { match ->
        results.addView(personRow(
            match.name,
            match.matrixId.takeIf { directory.duplicate(match) },
        ).apply {
            addView(ImageView(this@showContactDirectoryRender).apply {
                setImageResource(if (voiceCall) R.drawable.ic_call else R.drawable.ic_chats)
                if (voiceCall) contentDescription = "Call ${match.name}"
                setColorFilter(accent)
            }, LinearLayout.LayoutParams(dp(24), dp(24)))
            // Opening goes through openContact, which ignores taps while another open is still
            // running.
            setOnClickListener { openContact(client, match, voiceCall) }
        })
    }
}

/**
 * Input that normalizeClaim rejects becomes an IdentityFailure whose message is meant to be shown
 * to the user.
 */
fun MessengerActivity.declaredNumber(input: String) = normalizeClaim(input)
    ?: throw IdentityFailure("Enter your phone number with its country code.")

private fun MessengerActivity.declareNumber(connected: Client) {
    reset("Add your phone number")
    val number = field("Phone with country code, e.g. +353…", InputType.TYPE_CLASS_PHONE)
    screen.addView(text("Your phone number is used to find mutual contacts."))
    action("Use a SIM number") { simChoice.choose(number) }
    // An invalid number throws before the IO call, so nothing is saved and the screen does not
    // move on.
    action("Save phone number") {
        val claim = declaredNumber(number.text.toString())
        withContext(Dispatchers.IO) {
            identity.declarePhone(claim, simChoice.status(claim))
        }
        // After saving, the app returns to the inbox on the contacts tab so the directory can be
        // redrawn.
        inbox(connected, MessengerActivity.Tab.CONTACTS)
    }
    action("Back to conversations") { inbox(connected) }
}

/**
 * Cancels any running watch job first; if there is no watch panel, client or watched number, the
 * panel keeps its current content.
 */
fun MessengerActivity.watchAvailability() {
    directoryState.watchJob?.cancel()
    val panel = directoryState.watchPanel ?: return
    val client = client ?: return
    val phone = vault.watchedContact() ?: return

    directoryState.watchJob = tasks.launch {
        // The panel may have been replaced before this job ran.
        if (directoryState.watchPanel !== panel) return@launch
        try {
            // A null contact means the number is not registered yet.
            val contact = withContext(Dispatchers.IO) { identity.contact(phone) }
            panel.removeAllViews()
            // A blocked contact is shown as still waiting, exactly like an unknown one.
            if (contact != null && !blocked.contains(contact.matrixId)) {
                panel.addView(text("${contact.name} is on Fonvi"))
                action(contact.name, panel) {
                    startChat(client, contact.matrixId, contact)
                }
            } else {
                // Only the last four digits of the watched number are shown, e.g. "Waiting for
                // contact ending in 4567".
                panel.addView(text("Waiting for contact ending in ${phone.takeLast(4)}"))
            }
            // Stopping clears the stored number, cancels this job and empties the panel.
            action("Stop watching", panel) {
                withContext(Dispatchers.IO) { vault.watchContact(null) }
                directoryState.watchJob?.cancel()
                panel.removeAllViews()
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            panel.removeAllViews()
            panel.addView(text("Contact status unavailable. Refresh contacts to retry."))
            action("Stop watching", panel) {
                withContext(Dispatchers.IO) { vault.watchContact(null) }
                directoryState.watchJob?.cancel()
                panel.removeAllViews()
            }
        }
    }
}

fun MessengerActivity.contactDialog(connected: Client, value: String? = null) {
    val number = EditText(this).apply {
        hint = "Phone number with country code"
        inputType = InputType.TYPE_CLASS_PHONE
        setText(value.orEmpty())
    }
    val dialog = AlertDialog.Builder(this)
        .setTitle("Find a Fonvi contact")
        .setMessage("Enter the number in international format, including its country code.")
        .setView(number)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Find", null)
        .create()
    // The button listener is attached once the dialog is shown, because that is when its buttons
    // exist. Clicks then go only to this handler, so a bad number keeps the dialog open.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // A number that internationalPhone rejects gets an inline error, and the dialog stays
            // open.
            val phone = internationalPhone(number.text.toString()) ?: run {
                number.error = "Use + and the country code, e.g. +353…"
                return@setOnClickListener
            }
            dialog.dismiss()
            tasks.launch {
                try {
                    val contact = withContext(Dispatchers.IO) {
                        identity.contact(phone)
                    }
                    if (contact == null) AlertDialog.Builder(this@contactDialog)
                        .setTitle("Contact not available yet")
                        .setMessage("Watch this contact to see when they join. Only this number will be checked.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Watch contact") { _, _ ->
                            vault.watchContact(phone)
                            // The number is stored first, so the rebuilt watch panel picks it up
                            // from the vault.
                            watchAvailability()
                        }
                        .show()
                    else startChat(connected, contact.matrixId, contact)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // Only IdentityFailure messages reach the user; any other error gets a generic
                    // line.
                    status.text = if (failure is IdentityFailure) failure.message
                        else "Could not open the conversation."
                }
            }
        }
    }
    dialog.show()
}

fun MessengerActivity.openContact(
    connected: Client, contact: Contact, calling: Boolean = false,
) {
    // A tap while an earlier open is still active is ignored.
    if (directoryState.openingContact?.isActive == true) return
    // The current status view is captured so later steps can tell whether the screen was replaced,
    // by comparing identity.
    val activeStatus = status
    activeStatus.text = if (calling) "Preparing encrypted call…"
        else "Opening encrypted chat…"
    directoryState.openingContact = tasks.launch {
        try {
            startChat(connected, contact.matrixId, contact, calling)
            if (calling) {
                // The canonical id is read only after startChat returns, and the readiness poll
                // below uses it.
                val canonical = directState.canonical.getValue(contact.matrixId)
                // Up to 16 polls 500 ms apart, about 8 seconds in all. Polling stops as soon as
                // the activity pauses, the status view changes, or the panel is no longer the
                // calls panel.
                repeat(16) { _ ->
                    if (!resumed || status !== activeStatus ||
                        directoryState.contactsPanel?.tag != "calls"
                    ) return@launch
                    if (voiceCalls?.readyToCall(canonical) == true) {
                        activeStatus.text = ""
                        voiceCalls?.dial(canonical, contact.matrixId, contact.name)
                        return@launch
                    }
                    delay(500)
                }
                // Reached only if every poll passed without the contact becoming ready to call.
                activeStatus.text =
                    "Waiting for your contact to join the encrypted chat. Try again shortly."
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Failures are reported only while the same status view is on screen.
            if (status === activeStatus) showChatFailure(failure)
        }
    }
}

fun MessengerActivity.showChatFailure(failure: Exception) {
    // Finds the first stack frame whose class name starts with MessengerActivity's name, which
    // also matches its nested and lambda classes, and logs it with the exception type only, never
    // the message.
    val origin = failure.stackTrace.firstOrNull {
        it.className.startsWith(MessengerActivity::class.java.name)
    }
    Log.w("SafeChatDirect", "${failure.javaClass.simpleName} $origin")
    // Shows the IdentityFailure message as is; any other failure gets advice to reopen the app.
    status.text = if (failure is IdentityFailure) failure.message
        else "Could not open the encrypted conversation. Reopen the app and try again."
}
