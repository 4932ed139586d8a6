/*
 * Holds one video's metadata and playback state as a data class; only fav is mutable, so it
 * changes in place without copy().
 */
package app.belnevex.vault.ui

data class RVideo(
    val id: String,
    val title: String,
    val dur: Long,
    val size: Long,
    var fav: Boolean,
    val folder: Long?,
    val thumb: Boolean,
    val added: Long,
    val ext: String,
    val pos: Long,
    val last: Long,
    val tags: List<String>,
)
