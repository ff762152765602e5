/*
 * Stand-in for the device's contacts provider, which Robolectric lacks: an in-memory address book
 * that answers the phone-number queries of the app (every phone row, one contact's rows, or one
 * picked data row) and grows when the start or a test adds a contact, as a user would on a phone.
 * As the device's provider does on insert, it fills each number's NORMALIZED_NUMBER in E.164 form
 * from the number and the country the device detects (network, else SIM, else locale), or null
 * when the number is not valid there.
 */
package standin.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.util.Locale
import org.robolectric.Robolectric

class DeviceContacts : ContentProvider() {
    private class Row(val id: Long, val contactId: Long, val name: String, val number: String, val normalized: String?)

    private val rows = mutableListOf<Row>()

    /** Adds a contact with its numbers and returns the data URI of its first number, as a picker would. */
    @Synchronized
    fun add(name: String, vararg numbers: String): Uri {
        val contactId = (rows.maxOfOrNull { it.contactId } ?: 0L) + 1
        val first = rows.size + 1L
        val country = country()
        numbers.forEach { rows += Row(rows.size + 1L, contactId, name, it, PhoneNumberUtils.formatNumberToE164(it, country)) }
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, first.toString())
    }

    /** The country as the device's country detector gives it, in upper case; empty when none is known. */
    private fun country(): String {
        val context = checkNotNull(context)
        val phone = context.getSystemService(TelephonyManager::class.java)
        return listOf(phone?.networkCountryIso, phone?.simCountryIso, context.resources.configuration.locales.get(0).country)
            .firstOrNull { !it.isNullOrBlank() }.orEmpty().uppercase(Locale.ROOT)
    }

    override fun onCreate() = true

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        val picked = uri.lastPathSegment?.toLongOrNull()
        val chosen = rows.filter { row ->
            (picked == null || row.id == picked) &&
                (selection == null || row.contactId.toString() == selectionArgs?.firstOrNull())
        }
        return MatrixCursor(columns).apply {
            chosen.forEach { row ->
                addRow(columns.map { column ->
                    when (column) {
                        Phone._ID -> row.id
                        Phone.CONTACT_ID -> row.contactId
                        Phone.DISPLAY_NAME -> row.name
                        Phone.NUMBER -> row.number
                        Phone.NORMALIZED_NUMBER -> row.normalized
                        else -> null
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String = Phone.CONTENT_ITEM_TYPE
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0

    companion object {
        /** Registers the address book under the contacts authority of the running Robolectric device. */
        fun install(): DeviceContacts =
            Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
    }
}
