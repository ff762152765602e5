/*
 * Strips spaces and punctuation, rewrites a leading 00 as +, and returns null unless 8–15 digits
 * follow.
 */
package ie.garvevo.chat.messenger

fun internationalPhone(input: String?): String? = input?.trim()
    ?.replace(Regex("[\\s().-]+"), "")
    ?.let { value ->
        if (value.startsWith("00")) "+${value.substring(2)}" else value
    }
    ?.takeIf { it.matches(Regex("\\+[1-9][0-9]{7,14}")) }
