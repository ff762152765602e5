/*
 * Reads phone numbers from the Android contacts provider and converts each to international form,
 * dropping those that cannot be converted. Every query uses the shared fields projection, so
 * column 0 is the contact id, 1 the raw number and 2 the normalized number. Every value passes
 * through canonical with the country from country().
 */
package ie.garvevo.chat.messenger

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

import java.util.Locale

class AddressBook(private val context: Context) {
    fun allNumbers(): Set<String> = numbers(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    )

    /**
     * Puts the picked row's number first, then the same contact's other numbers, with duplicates
     * removed; a null cursor or a cursor with no row gives an empty list.
     */
    fun numbersForSelection(uri: Uri, canReadAgenda: Boolean): List<String> {
        val cursor = reader.query(uri, fields, null, null, null) ?: return emptyList()
        val (contactId, selected) = cursor.use {
            if (!it.moveToFirst()) return emptyList()
            val id = it.getLong(0)
            id to canonical(it.getString(1), it.getString(2), country())
        }
        val selectedList = listOfNotNull(selected)
        // Without agenda access, returns only the picked number, or an empty list if it could not
        // be converted.
        if (!canReadAgenda) return selectedList
        val contactNumbers = numbers(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
            arrayOf(contactId.toString())
        )
        return (selectedList + contactNumbers).distinct()
    }

    private fun numbers(
        uri: Uri,
        selection: String? = null,
        arguments: Array<String>? = null
    ): Set<String> {
        val localCountry = country()
        val result = linkedSetOf<String>()
        // Unlike numbersForSelection, a null cursor here throws instead of giving an empty result.
        val cursor = reader.query(uri, fields, selection, arguments, null) ?: error(
            "The device address book is unavailable."
        )
        cursor.use {
            while (it.moveToNext()) {
                canonical(it.getString(1), it.getString(2), localCountry)
                    ?.let(result::add)
            }
        }
        return result
    }

    // SIM country, falling back to the device locale, in upper case.
    private fun country(): String = (context.getSystemService(TelephonyManager::class.java)
        ?.simCountryIso
        ?.takeIf(String::isNotBlank)
        ?: context.resources.configuration.locales.get(0).country)
        .uppercase(Locale.ROOT)

    /**
     * Tries the dialable part of the raw number, then the normalized column, and only when a
     * country is known, the E.164 formatter.
     */
    private fun canonical(
        rawValue: String?,
        normalizedValue: String?,
        country: String
    ): String? {
        val raw = rawValue?.let(PhoneNumberUtils::extractNetworkPortion)
        return internationalPhone(raw)
            ?: internationalPhone(normalizedValue)
            ?: raw?.takeIf { country.isNotEmpty() }
                ?.let { PhoneNumberUtils.formatNumberToE164(it, country) }
    }

    private val fields = arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
    )
    private val reader get() = context.contentResolver
}
