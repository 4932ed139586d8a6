/*
 * Breaks ties left by another collection comparator with a case-insensitive name comparison.
 */
package app.belnevex.vault.remote

import app.belnevex.vault.db.CollectionEntity

private class ThenByNameComparator(private val previous: Comparator<CollectionEntity>) : Comparator<CollectionEntity> {
    override fun compare(o1: CollectionEntity, o2: CollectionEntity): Int {
        val prior = previous.compare(o1, o2)
        // Any nonzero earlier result wins, and names differing only in case compare equal.
        return if (prior != 0) prior
            else compareValues(o1.name.lowercase(), o2.name.lowercase())
    }
}
