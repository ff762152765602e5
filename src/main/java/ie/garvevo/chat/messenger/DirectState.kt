/*
 * Holds plain mutable maps for direct-chat lookups plus a Mutex named directChats; the maps do no
 * locking themselves.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.sync.Mutex

class DirectState {
    val canonical: MutableMap<String, String> = mutableMapOf()
    val alternatives: MutableMap<String, List<String>> = mutableMapOf()
    val knownDirect: MutableMap<String, String> = mutableMapOf()
    val lastPeerCheck: MutableMap<String, Long> = mutableMapOf()
    val directChats: Mutex = Mutex()
}
