package app.belnevex.vault.remote

import app.belnevex.vault.db.CollectionEntity

private class FolderNameFirstComparator : Comparator<CollectionEntity> {
    override fun compare(o1: CollectionEntity, o2: CollectionEntity): Int {
        // Rank 0 for a collection named "Загрузки" in any letter case, 1 otherwise; it sorts first
        // and all others tie.
        val firstInDefault = when (o1.name.equals("Загрузки", ignoreCase = true)) {
            true -> 0
            false -> 1
        }
        val secondInDefault = when (o2.name.equals("Загрузки", ignoreCase = true)) {
            true -> 0
            false -> 1
        }
        return compareValues(firstInDefault, secondInDefault)
    }
}
