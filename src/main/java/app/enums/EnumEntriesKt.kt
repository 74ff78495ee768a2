package app.enums

/**
 * Wraps [entries] in a read-only list of enum entries.
 */
fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
