/*
 * Pairs a version string with a url as a data-class value.
 */
package ie.garvevo.chat.messenger

data class AppUpdate(val version: String, val url: String)
