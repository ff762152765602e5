/*
 * Starts loading older history, returning the Boolean that loadOlder reports.
 */
package ie.garvevo.chat.messenger

private suspend fun startHistoryLoad(room: PrivateRoom): Boolean = room.loadOlder()
