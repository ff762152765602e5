/*
 * Declares NoRelay, an exception with no message or cause fields.
 */
package ie.garvevo.chat.messenger

class NoRelay : Exception()
