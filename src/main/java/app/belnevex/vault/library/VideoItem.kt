/*
 * Pairs a VideoEntity with its tags; toItem wraps an entity with no tags.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity

data class VideoItem(
    val video: VideoEntity,
    val tags: List<String>,
)

fun VideoEntity.toItem(): VideoItem = VideoItem(this, emptyList())
