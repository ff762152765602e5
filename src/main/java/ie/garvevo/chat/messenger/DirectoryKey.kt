/*
 * Makes a search key by trimming, lowercasing and dropping accents; 'ł' has no NFD decomposition,
 * so it is mapped by hand.
 */
package ie.garvevo.chat.messenger

import java.text.Normalizer
import java.util.Locale

fun directoryKey(value: String): String =
    Normalizer.normalize(value.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace('ł', 'l')
