/*
 * Handles a tap on a library item, either changing the selection or starting playback, depending
 * on the mode fixed at construction.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.VideoItem

internal class LibraryItemClick(
    private val selecting: Boolean,
    private val item: VideoItem,
    private val onPlay: (VideoEntity, List<VideoEntity>) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val items: State<List<VideoItem>>,
) : () -> Unit {
    override fun invoke() {
        // Both State values are read at tap time, so the current selection and list are used.
        if (selecting) selected.value = selected.value.toggle(item.video.id)
        else onPlay(
            item.video,
            items.value.map { it.video },
        )
    }
}
