/*
 * Stores the day and the claim count in shared preferences; @Synchronized makes claims run one at
 * a time.
 */
package ie.garvevo.chat.messenger

import android.content.SharedPreferences
import java.time.LocalDate

// Allows at most three claims per epoch day.
object DailyUpdateBudget {
    @Synchronized fun claim(prefs: SharedPreferences, day: Long = LocalDate.now().toEpochDay()): Boolean {
        val storedDay = prefs.getLong("day", Long.MIN_VALUE)
        // A stored day later than the given one, such as after the clock moves back, refuses the
        // claim.
        if (storedDay > day) return false
        var count = if (storedDay == day) prefs.getInt("count", 0) else 0
        // Counts 0, 1 and 2 allow a claim; a count of 3 or a negative count refuses it.
        if (count !in 0 until 3) return false
        count++
        return prefs.edit().putLong("day", day).putInt("count", count).commit()
    }
}
