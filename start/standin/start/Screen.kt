/*
 * The host's hands and eyes on the running app under Robolectric: it moves the paused main looper
 * and its clock on, reads the screen (activity views, open dialogs, new toasts) as text, taps a
 * view, dialog button or list item by its text or description, types into a field by its hint, and
 * saves a screenshot. The start and the tests drive the app only through it.
 */
package standin.start

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class Screen(private val activity: () -> Activity) {
    private var toastsSeen = 0

    /** Runs the main looper for [seconds] of app time, letting background threads work in between. */
    fun idle(seconds: Double = 0.5) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((seconds * 20).toInt().coerceAtLeast(1)) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(15)
        }
        looper.idle()
    }

    /** Idles until [check] holds, for up to [seconds] of app time; false when it never did. */
    fun until(seconds: Double = 20.0, check: () -> Boolean): Boolean {
        repeat((seconds * 4).toInt()) {
            if (runCatching(check).getOrDefault(false)) return true
            idle(0.25)
        }
        return runCatching(check).getOrDefault(false)
    }

    /** Idles until [text] shows anywhere on screen, and fails with the screen when it never does. */
    fun await(text: String, seconds: Double = 20.0): Screen {
        check(until(seconds) { text in show() }) { "\"$text\" did not show:\n${show()}" }
        return this
    }

    /** The running activity's open dialogs: a closed activity's dialogs went with its window. */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }
            .firstNotNullOfOrNull { it as? Activity }.let { it == null || it === activity() }
    }

    private fun roots(): List<View> =
        dialogs().reversed().map { it.window!!.decorView } + activity().window.decorView

    /** What a touch reaches: the top dialog while one is open, as it is modal, else the activity. */
    private fun touchable(): List<View> = listOf(roots().first())

    /** The screen as text: one line per visible text, field, button or described icon. */
    fun show(): String = buildString {
        val windows = roots()
        windows.forEachIndexed { index, root ->
            if (index < windows.size - 1) append("── dialog ──\n")
            else if (windows.size > 1) append("── window ──\n")
            describe(root, this)
        }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) {
            append("── toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
            toastsSeen = toasts
        }
    }

    private fun describe(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        val line = when (view) {
            is EditText -> "[${view.hint ?: "field"}: ${view.text}]"
            is CheckBox -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
            is Button -> "[${label(view)}]" + if (!view.isEnabled) " (off)" else ""
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }
            else -> view.contentDescription?.let { if (view.isClickable) "[$it]" else "($it)" }
        }
        line?.let { out.append(it.replace('\n', ' ')).append('\n') }
        if (view is ListView) view.adapter?.let { adapter ->
            for (i in 0 until adapter.count) out.append("• ").append(adapter.getItem(i)).append('\n')
        } else if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }

    private fun find(root: View, match: (View) -> Boolean): View? {
        if (root.visibility != View.VISIBLE) return null
        if (match(root)) return root
        if (root is ViewGroup && root !is ListView) for (i in 0 until root.childCount) {
            find(root.getChildAt(i), match)?.let { return it }
        }
        return null
    }

    private fun label(view: View) =
        ((view as? TextView)?.text?.takeIf { it.isNotBlank() } ?: view.contentDescription)?.toString()?.trim()

    /** Taps the view, dialog button or list item whose text or description is [text]; exact matches win. */
    fun tap(text: String): Screen {
        for (exact in listOf(true, false)) for (root in touchable()) {
            val matches = { value: String? ->
                value != null && if (exact) value == text else value.contains(text, ignoreCase = true)
            }
            (find(root) { it is ListView })?.let { list ->
                list as ListView
                val index = (0 until (list.adapter?.count ?: 0)).firstOrNull {
                    matches(list.adapter.getItem(it)?.toString())
                }
                if (index != null) {
                    list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
                    idle(); return this
                }
            }
            // A label that nothing takes a tap on (a dialog's title) is skipped.
            val view = find(root) { it !is EditText && matches(label(it)) && taker(it) != null } ?: continue
            checkNotNull(taker(view)).performClick()
            idle(); return this
        }
        error("Nothing to tap named \"$text\" on screen:\n${show()}")
    }

    /** The view that takes a tap on [view]: itself or its nearest parent that is clickable or a list. */
    private fun taker(view: View): View? =
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable || it is AdapterView<*> }

    /** Types [value] into the field whose hint is [hint]. */
    fun type(hint: String, value: String): Screen {
        val field = touchable().firstNotNullOfOrNull { root ->
            find(root) { it is EditText && (it.hint?.toString() == hint) }
                ?: find(root) { it is EditText && it.hint?.toString()?.contains(hint, true) == true }
        } ?: error("No field with hint \"$hint\" on screen:\n${show()}")
        (field as EditText).setText(value)
        idle(0.1); return this
    }

    fun back(): Screen {
        val dialog = dialogs().lastOrNull()
        if (dialog != null) dialog.cancel() else @Suppress("DEPRECATION") activity().onBackPressed()
        idle(); return this
    }

    /** Saves the activity's window as a PNG. */
    fun shot(file: File) {
        val root = activity().window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Long-presses the view showing [text] (a message bubble), or the nearest parent that takes it. */
    fun longPress(text: String): Screen {
        var view = touchable().firstNotNullOfOrNull { root -> find(root) { it is TextView && it !is EditText && it.text.contains(text) } }
            ?: error("Nothing to press showing \"$text\" on screen:\n${show()}")
        while (!view.isLongClickable) view = view.parent as? View ?: error("\"$text\" takes no long press")
        view.performLongClick()
        idle(); return this
    }
}
