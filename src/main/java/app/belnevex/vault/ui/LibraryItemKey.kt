/*
 * Turns a per-video key function into an index-based one by applying it to items[i].
 */
package app.belnevex.vault.ui

import app.belnevex.vault.db.VideoEntity

internal class LibraryItemKey(
    private val key: (VideoEntity) -> Any,
    private val items: List<VideoEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
