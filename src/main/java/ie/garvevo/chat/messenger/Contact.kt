/*
 * A person found through the identity service: the name to show and their Matrix ID.
 */
package ie.garvevo.chat.messenger

data class Contact(val name: String, val matrixId: String)
