/*
 * Puts any collection whose name equals the fixed string, ignoring case, ahead of all others, and
 * treats every other pair as equal.
 */
package app.belnevex.vault.remote

import app.belnevex.vault.db.CollectionEntity

private class FolderNameFirstComparator : Comparator<CollectionEntity> {
    override fun compare(o1: CollectionEntity, o2: CollectionEntity): Int {
        val firstRank = when (o1.name.equals("Загрузки", ignoreCase = true)) {
            true -> 0
            false -> 1
        }
        val secondRank = when (o2.name.equals("Загрузки", ignoreCase = true)) {
            true -> 0
            false -> 1
        }
        // Rank 0 sorts before 1, and two matches or two non-matches return 0, so a tie-breaker
        // must order them.
        return compareValues(firstRank, secondRank)
    }
}
