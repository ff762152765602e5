/*
 * Derives the colours and heading typeface from stored appearance preferences. forContext reads
 * the theme mode and style and resolves night mode, and the constructor splits the style's tones
 * into nine named colours.
 */
package ie.garvevo.chat.messenger

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface

class Palette(val dark: Boolean, val style: Style = Style.FONVI) {
    companion object {
        val modes = listOf("System", "Light", "Dark")
        fun mode(c: Context): Int {
            val value = c.getSharedPreferences("appearance", Context.MODE_PRIVATE).getInt("theme", 0)
            // Out-of-range stored values fall back to 0, which follows the system setting.
            return if (value in modes.indices) value else 0
        }
        fun night(c: Context, mode: Int) = when (mode) {
            1 -> false
            2 -> true
            else -> c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
        fun forContext(c: Context): Palette {
            val preferences = c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            // A missing or unknown style name falls back to FONVI.
            val style = Style.values().firstOrNull { it.name == preferences.getString("style", null) } ?: Style.FONVI
            return Palette(night(c, mode(c)), style)
        }
    }
    /**
     * Each space-separated entry is a hex code without '#', and fewer than nine entries fails when
     * the fields below are indexed.
     */
    private val tones = (if (dark) style.night else style.light).split(" ").map { Color.parseColor("#$it") }
    val canvas = tones[0]; val surface = tones[1]; val ink = tones[2]; val muted = tones[3]; val accent = tones[4]
    val pale = tones[5]; val secondary = tones[6]; val warm = tones[7]; val rule = tones[8]
    val heading = Typeface.create(style.font, Typeface.BOLD)
}
