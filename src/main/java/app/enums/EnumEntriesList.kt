/*
 * Exposes an enum's entries array as a read-only list. It assumes each entry sits at the index
 * equal to its ordinal, so contains, indexOf and lastIndexOf answer with one array lookup instead
 * of a scan.
 */
package app.enums

import java.io.Serializable

/**
 * Read-only list view over an enum's entries; membership and index lookups
 * go through the element's ordinal.
 */
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun contains(element: E): Boolean = containsEnum(element)


    /**
     * Identity check at the slot the ordinal points to; an ordinal outside the array gives null
     * from getOrNull and so false.
     */
    private fun containsEnum(element: E): Boolean = entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: E): Int = indexOfByOrdinal(element)

    private fun indexOfByOrdinal(element: E): Int {
        val ordinal = element.ordinal
        return entries.getOrNull(ordinal)
            ?.let { if (it === element) ordinal else -1 }
            ?: -1
    }

    override fun lastIndexOf(element: E): Int = indexOfEnum(element)

    private fun indexOfEnum(element: E): Int = indexOf(element)
}
