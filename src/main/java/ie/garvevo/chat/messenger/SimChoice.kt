/*
 * Offers the phone's SIM numbers for a phone field and tells the identity service how a declared
 * number relates to them. choose asks for READ_PHONE_STATE and READ_PHONE_NUMBERS (request code
 * 721) when they are missing; MessengerActivity calls show with the result, which lists the
 * numbers of the active subscriptions in international form and puts the chosen one in the field.
 * status gives "match" when the number is one of the SIM numbers, "mismatch" when SIM numbers are
 * known and it is none of them (the service answers 422), and "unknown" when no SIM number can be
 * read (no permission, no SIM, or the carrier does not expose the number).
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.telephony.SubscriptionManager
import android.widget.EditText
import java.util.Locale

class SimChoice(private val activity: MessengerActivity) {
    private val permissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS,
    )
    private var field: EditText? = null

    fun choose(field: EditText) {
        this.field = field
        if (permitted()) show() else activity.requestPermissions(permissions, 721)
    }

    /** Runs after the permission result, granted or not. */
    fun show() {
        val target = field ?: return
        field = null
        if (!permitted()) {
            activity.status.text = "Allow phone access to use a SIM number, or type your number."
            return
        }
        val numbers = numbers()
        if (numbers.isEmpty()) {
            activity.status.text = "No SIM number can be read on this phone. Type your number."
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Use a SIM number")
            .setItems(numbers.toTypedArray()) { _, which ->
                target.setText(numbers[which])
                target.setSelection(target.length())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun status(number: String): String {
        val sims = numbers()
        return when {
            sims.isEmpty() -> "unknown"
            (internationalPhone(number) ?: number) in sims -> "match"
            else -> "mismatch"
        }
    }

    private fun permitted() = permissions.all {
        activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("DEPRECATION")
    private fun numbers(): List<String> {
        if (!permitted()) return emptyList()
        val manager = activity.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        // Reading the numbers can still be refused, e.g. when the grant is revoked meanwhile.
        return try {
            manager.activeSubscriptionInfoList.orEmpty().mapNotNull { info ->
                val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.getPhoneNumber(info.subscriptionId)
                } else info.number
                raw?.takeIf(String::isNotBlank)?.let {
                    internationalPhone(it) ?: internationalPhone(PhoneNumberUtils.formatNumberToE164(
                        it, info.countryIso.orEmpty().uppercase(Locale.ROOT),
                    ))
                }
            }.distinct()
        } catch (_: SecurityException) {
            emptyList()
        }
    }
}
