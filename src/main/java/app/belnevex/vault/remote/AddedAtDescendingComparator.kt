/*
 * Orders videos newest first by comparing addedAt with the arguments swapped.
 */
package app.belnevex.vault.remote

import app.belnevex.vault.db.VideoEntity

private class AddedAtDescendingComparator : Comparator<VideoEntity> {
    override fun compare(o1: VideoEntity, o2: VideoEntity): Int =
        compareValues(o2.addedAt, o1.addedAt)
}
