package app.belnevex.vault.remote

import app.belnevex.vault.db.CollectionEntity

private class ThenByNameComparator(private val previous: Comparator<CollectionEntity>) : Comparator<CollectionEntity> {
    override fun compare(p1: CollectionEntity, p2: CollectionEntity): Int {
        val prior = previous.compare(p1, p2)
        // Falls back to lowercase names only when previous reports a tie.
        return if (prior != 0) prior
            else compareValues(p1.name.lowercase(), p2.name.lowercase())
    }
}
