/*
 * Builds the appearance dialog, where a mode and a Style are picked and every style is previewed
 * in the chosen mode. The nested render reads the local mode and style vars and rebuilds the mode
 * labels and the style rows from them. Each click listener sets one of those vars and then calls
 * render again. Apply writes both to the "appearance" preferences and recreates the activity, but
 * only if something changed. Cancel drops the choice, and the private helpers below turn dp into
 * pixels and build the shapes, labels and bars.
 */
package ie.garvevo.chat.messenger

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Per-device appearance choice: a mode and a named style, stored in the
 * "appearance" preferences and applied by recreating the activity.
 */
fun showAppearance(host: Activity, current: Palette) {
    // The mode starts from the stored value given by Palette.mode(host), and the style starts from
    // the palette passed in. Apply compares against these same two sources.
    var mode = Palette.mode(host)
    var style = current.style

    val root = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(host.dp(18), host.dp(10), host.dp(18), host.dp(8))
    }
    val selector = LinearLayout(host)
    val looks = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
    root.addView(selector)
    root.addView(looks)

    // A label's position in Palette.modes is its mode index, which render and the click listeners
    // both rely on. Each label gets weight 1 so the labels split the width equally.
    val choices = Palette.modes.map { name ->
        host.label(name, current.ink, 15f).apply {
            gravity = Gravity.CENTER
            selector.addView(this, LinearLayout.LayoutParams(0, host.dp(48), 1f))
        }
    }

    // Rebuilt on each selection so every option previews the selected mode.
    fun render() {
        // The dialog's own colours follow the current selection, so changing the mode recolours
        // the whole dialog.
        val palette = Palette(Palette.night(host, mode), style)
        root.setBackgroundColor(palette.canvas)
        choices.forEachIndexed { index, label ->
            label.isSelected = index == mode
            // The selected label is inverted, with canvas-coloured text on an accent fill. The
            // other labels are muted with no background.
            label.setTextColor(if (label.isSelected) palette.canvas else palette.muted)
            label.background = if (label.isSelected) host.shape(palette.accent) else null
        }
        // The rows are cleared before they are rebuilt; otherwise each render would add another
        // full set.
        looks.removeAllViews()
        for (entry in Style.values()) {
            // This keeps the dialog palette's dark flag but swaps in this row's Style, so each row
            // previews its own style in the selected mode.
            val shown = Palette(palette.dark, entry)
            val picked = entry == style
            val row = LinearLayout(host).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(host.dp(14), host.dp(12), host.dp(12), host.dp(12))
                // The picked row is outlined in its accent colour and the other rows in their rule
                // colour.
                background = host.shape(
                    shown.surface, if (picked) shown.accent else shown.rule,
                )
                contentDescription = entry.title
                isSelected = picked
                isFocusable = true
                setOnClickListener { style = entry; render() }
            }
            row.addView(
                host.label(entry.title, shown.ink, 19f).apply { typeface = shown.heading },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            val sample = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                background = host.shape(shown.canvas)
                setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8))
            }
            // The three bars suggest a chat exchange: the other side's bubbles sit at the start,
            // and the accent bubble sits at the end.
            sample.bubble(shown.secondary, width = 34, gravity = Gravity.START)
            sample.bubble(shown.accent, width = 50, gravity = Gravity.END)
            sample.bubble(shown.pale, width = 42, gravity = Gravity.START)
            row.addView(sample, LinearLayout.LayoutParams(host.dp(88), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(
                host.label(if (picked) "✓" else "○", shown.accent, 21f).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                },
                LinearLayout.LayoutParams(host.dp(32), ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            looks.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = host.dp(10) })
        }
    }
    // These listeners are attached after render is defined, since each click sets the mode index
    // and re-renders.
    choices.forEachIndexed { index, label ->
        label.isFocusable = true
        label.setOnClickListener { mode = index; render() }
    }
    // The first render must run before the dialog is shown, or the style list would be empty.
    render()

    AlertDialog.Builder(host)
        .setTitle("Appearance")
        .setView(ScrollView(host).apply { addView(root) })
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Apply") { _, _ ->
            if (mode == Palette.mode(host) && style == current.style) return@setPositiveButton
            host.getSharedPreferences("appearance", Activity.MODE_PRIVATE).edit()
                .putInt("theme", mode)
                .putString("style", style.name)
                .apply()
            // The activity is recreated so it rebuilds with the newly saved preferences.
            host.recreate()
        }
        .show()
}

/**
 * The result is rounded to the nearest pixel. For example, 18 dp at density 2.625 gives 47.25 +
 * 0.5 = 47.75, which becomes 47.
 */
private fun Activity.dp(value: Int): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Corners are always 16 dp. The 2 dp outline is added only when a stroke colour is passed.
 */
private fun Activity.shape(fill: Int, stroke: Int? = null) =
    GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(16).toFloat()
        stroke?.let { setStroke(dp(2), it) }
    }

private fun Activity.label(text: String, color: Int, size: Float) =
    TextView(this).apply {
        this.text = text
        setTextColor(color)
        textSize = size
        gravity = Gravity.CENTER_VERTICAL
    }

private fun LinearLayout.bubble(color: Int, width: Int, gravity: Int) {
    // This assumes the layout was created with an Activity context; any other context makes the
    // cast throw a ClassCastException.
    val activity = context as Activity
    addView(View(activity).apply { background = activity.shape(color) },
        LinearLayout.LayoutParams(activity.dp(width), activity.dp(10)).apply {
            this.gravity = gravity
            topMargin = activity.dp(2); bottomMargin = activity.dp(2)
        })
}
