/*
 * Turns a per-video content-type function into an index-based one by applying it to items[i].
 */
package app.belnevex.vault.ui

import app.belnevex.vault.db.VideoEntity

internal class LibraryItemContentType(
    private val contentType: (VideoEntity) -> Any?,
    private val items: List<VideoEntity>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
