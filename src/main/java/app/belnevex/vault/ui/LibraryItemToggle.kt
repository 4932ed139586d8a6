/*
 * Each call toggles the item's video id in the shared selection by reassigning selected.value.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

import app.belnevex.vault.library.VideoItem

internal class LibraryItemToggle(
    private val item: VideoItem,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = selected.value.toggle(item.video.id)
    }
}
