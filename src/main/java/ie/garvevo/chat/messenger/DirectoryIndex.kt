/*
 * Indexes contacts by directory key, dropping excluded and repeated Matrix IDs, for substring
 * search and for flagging names several contacts share.
 */
package ie.garvevo.chat.messenger

class DirectoryIndex(source: List<Contact>, excluded: Set<String>) {
    private val all = source.asSequence()
        .filterNot { it.matrixId in excluded }
        .distinctBy { it.matrixId }
        .map { directoryKey(it.name) to it }
        .sortedBy { it.first }
        .toList()
    private val nameCounts = all.groupingBy { it.first }.eachCount()

    val size: Int get() = all.size
    fun matching(query: String): List<Contact> =
        directoryKey(query).let { q -> all.filter { it.first.contains(q) }.map { it.second } }
    /**
     * Example: 'Zoë' and 'Zoe' both give key 'zoe', so each counts as a duplicate.
     */
    fun duplicate(person: Contact): Boolean = (nameCounts[directoryKey(person.name)] ?: 0) > 1
}
