/*
 * Parses fonvi.me links whose number is prefixed by a plus or %2B and resolves them to a contact
 * on the IO dispatcher. A result is kept only if it is a different, unblocked Matrix ID with the
 * same server part as own.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FonviLink private constructor(private val number: String) {
    suspend fun resolve(lookup: (String) -> Contact?, own: String, blocked: Set<String>): Contact? =
        withContext(Dispatchers.IO) { lookup(number) }
            ?.takeIf { it.matrixId != own && it.matrixId !in blocked && it.matrixId.startsWith("@") && it.matrixId.substringAfter(':', "") == own.substringAfter(':') }

    companion object {
        /**
         * Captures 8 to 15 digits whose first digit is not zero.
         */
        private val pattern = Regex("https://fonvi[.]me/(?:[+]|%2[Bb])([1-9][0-9]{7,14})")
        fun parse(url: String?): FonviLink? = url
            // 35 is the longest link the pattern can match
            ?.takeIf { it.length <= 35 }
            ?.let(pattern::matchEntire)
            ?.let { FonviLink("+" + it.groupValues[1]) }
    }
}
