/*
 * Builds the activity's views in code as extension functions on MessengerActivity, sharing its
 * palette colours and its screen, bottom, chatBar and status views. Small factories (text, stack,
 * rounded, dp) size and style every widget, and larger builders such as personRow, field, listRow
 * and action compose them. reset must run before a new screen is drawn: it cancels the previous
 * screen's jobs, empties the containers and recreates status, which action buttons later write to.
 * field and action add their widget to a container at once, while the other builders return views
 * for the caller to place.
 */
package ie.garvevo.chat.messenger

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Square 48 dp icon button tinted with the accent colour; the label becomes its content
 * description for accessibility services.
 */
internal fun MessengerActivity.chatIcon(icon: Int, label: String) = ImageButton(this).apply {
    contentDescription = label; setImageResource(icon); setColorFilter(accent)
    setBackgroundResource(android.R.drawable.list_selector_background)
    layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
}

internal fun MessengerActivity.section(value: String) = text(value, 14f).apply {
    setTypeface(typeface, Typeface.BOLD); setTextColor(palette.secondary); setPadding(dp(3), dp(15), 0, dp(7))
}
/**
 * Rounded card with a circular initials badge, the name and optional detail in a stack that takes
 * the spare width, and the checkbox at the end only when one is passed.
 */
internal fun MessengerActivity.personRow(name: String, detail: String? = null, select: CheckBox? = null) = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL; background = rounded(palette.surface, 16); setPadding(dp(12), dp(10), dp(12), dp(10))
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(5) }
    // Takes the first code point of up to two words, so "ada  lovelace king" gives "AL";
    // offsetByCodePoints keeps a surrogate pair whole, and a blank name yields an empty badge.
    val initials = name.trim().split(Regex("\\s+")).filter(String::isNotBlank).take(2)
        .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.uppercase()
    addView(text(initials, 15f).apply { gravity = Gravity.CENTER; setTextColor(accent); setPadding(0,0,0,0); background = rounded(pale, 22) },
        LinearLayout.LayoutParams(dp(42), dp(42)))
    addView(stack().apply {
        setPadding(dp(12), 0, dp(6), 0)
        addView(text(name, 17f).apply { typeface = palette.heading; setPadding(0, 0, 0, 0) })
        detail?.let { addView(text(it, 12f).apply { setTextColor(muted); setPadding(0, dp(3), 0, 0) }) }
    }, LinearLayout.LayoutParams(0, -2, 1f))
    select?.let { addView(it, LinearLayout.LayoutParams(dp(48), dp(48))) }
}

/**
 * Tears down the current screen and starts a new one with optional branding and title, then
 * appends a fresh hidden status line.
 */
internal fun MessengerActivity.reset(title: String, compact: Boolean = false, showBrand: Boolean = true) {
    BackgroundNotifications.visibleRoom = null
    leaveChat = null
    chatBar.removeAllViews()
    blockState.showingBlocks = false
    // Clears FLAG_SECURE so the new screen allows screenshots unless it sets the flag again.
    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    // Each job is cancelled and its reference and panel set to null, so later code finds nothing
    // left over from the previous screen.
    recoveryJob?.cancel(); recoveryJob = null
    groupScreen = null
    groupInvites = null
    inboxState.inboxRefresh?.cancel(); inboxState.inboxRefresh = null; inboxState.inboxRooms = null
    directoryState.contactsJob?.cancel(); directoryState.contactsJob = null; directoryState.contactsPanel = null
    directoryState.watchJob?.cancel(); directoryState.watchJob = null; directoryState.watchPanel = null
    screen.removeAllViews()
    bottom.removeAllViews()
    scroll.scrollTo(0, 0)
    val branding = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(4), 0, dp(4))
        addView(ImageView(this@reset).apply { setImageResource(R.drawable.chat_icon); contentDescription = "Fonvi logo" },
            LinearLayout.LayoutParams(dp(44), dp(44)))
        addView(stack().apply {
            setPadding(dp(12), 0, 0, 0)
            addView(text("Fonvi", 17f).apply { setTextColor(ink); setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, 0) })
            addView(text("Private messaging and calls", 12f).apply { setTextColor(muted); setPadding(0, dp(2), 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }
    if (showBrand) screen.addView(branding, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    // Fades the branding in from half opacity over 160 ms, skipped when system animations are
    // turned off.
    if (ValueAnimator.areAnimatorsEnabled()) {
        branding.alpha = .5f; branding.animate().alpha(1f).setDuration(160L).start()
    }
    if (!compact) screen.addView(text(title, 26f).apply { typeface = palette.heading; setPadding(0, dp(14), 0, dp(10)) })
    // The watcher hides status whenever its text becomes empty and shows it otherwise, so clearing
    // the text is enough to hide it.
    status = text("").apply { setTextColor(accent); addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE }; override fun afterTextChanged(s: android.text.Editable?) = Unit })
        visibility = View.GONE }
    screen.addView(status)
}

internal fun MessengerActivity.stack() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
/**
 * Converts dp to pixels rounded to nearest: at density 2.625, dp(3) is 7.875 + .5 = 8.375,
 * truncated to 8.
 */
internal fun MessengerActivity.dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
internal fun MessengerActivity.text(value: String, size: Float = 16f) = TextView(this).apply {
    text = value; textSize = size; setTextColor(ink); setPadding(0, dp(7), 0, dp(7))
}

internal fun MessengerActivity.rounded(color: Int, radius: Int) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radius).toFloat()
}

internal fun MessengerActivity.editField(hintText: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
    this.hint = hintText; isSingleLine = true; inputType = type; setTextColor(ink); setHintTextColor(muted)
    setPadding(dp(12), dp(9), dp(12), dp(9)); background = rounded(palette.surface, 14)
}

internal fun MessengerActivity.field(hintText: String, type: Int = InputType.TYPE_CLASS_TEXT) =
    editField(hintText, type).also {
        screen.addView(it, LinearLayout.LayoutParams(-1, dp(52)).apply { bottomMargin = dp(8) })
    }

internal fun MessengerActivity.control(title: String, primary: Boolean = false) = Button(this).apply {
    text = title; stateListAnimator = null; elevation = 0f; isAllCaps = false; minHeight = dp(48); minimumWidth = 0
    setTextColor(if (primary) canvas else accent); background = rounded(if (primary) accent else pale, 14)
    setPadding(dp(12), dp(6), dp(12), dp(6))
}

internal fun MessengerActivity.listRow(title: String) = control(title).apply {
    background = rounded(palette.surface, 12); setTextColor(ink); gravity = Gravity.CENTER_VERTICAL or Gravity.START
    layoutParams = LinearLayout.LayoutParams(-1, dp(57)).apply { bottomMargin = dp(4) }
}

/**
 * Adds a button to target that runs the suspend block in tasks, full width in a vertical container
 * and wrap width with a start margin in a horizontal one.
 */
internal fun MessengerActivity.action(title: String, target: LinearLayout = screen, primary: Boolean = false, run: suspend () -> Unit) =
    control(title, primary).apply {
        layoutParams = if (target.orientation == LinearLayout.VERTICAL)
            LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(7) }
        else LinearLayout.LayoutParams(-2, dp(48)).apply { marginStart = dp(6) }
        // Disables the button and clears status before launching, so repeated taps cannot start
        // the block again while it runs; finally re-enables it.
        setOnClickListener { isEnabled = false; status.text = ""
            tasks.launch {
                // CancellationException is rethrown so coroutine cancellation still propagates;
                // other failures show IdentityFailure's own message or a generic one, and only the
                // exception class name is logged.
                try { run() } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    status.text = if (error is IdentityFailure) error.message else "Could not complete the action. Try again."
                    Log.w("SafeChatLab", error.javaClass.simpleName)
                } finally { isEnabled = true }
            }
        }
        target.addView(this)
    }
