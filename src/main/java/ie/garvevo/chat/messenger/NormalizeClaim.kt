/*
 * Strips spaces, parentheses, dots and dashes, then normalizes to international form; null if over
 * 48 characters or one repeated character.
 */
package ie.garvevo.chat.messenger

fun normalizeClaim(value: String): String? =
    if (value.length > 48) null 
    else Regex("[\\s().-]").replace(value, "").let {
        internationalPhone(if (it.startsWith("+") || it.startsWith("00")) it else "+$it")
    }?.takeUnless { it.drop(1).toSet().size == 1 }
