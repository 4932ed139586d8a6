/*
 * Binds one gallery item, its list and both viewer states into a no-argument callback that passes
 * them to galleryStageOpen when invoked.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

internal class GalleryOpenAction(
    private val item: GalleryItem,
    private val list: List<GalleryItem>,
    private val videoState: MutableState<Pair<List<RVideo>, Int>?>,
    private val photoState: MutableState<Pair<List<GalleryItem>, Int>?>,
) : () -> Unit {
    override fun invoke() {
        galleryStageOpen(list, videoState, photoState, item)
    }
}

/** A video opens the player over the videos shown, a photo the viewer over the photos shown. */
private fun galleryStageOpen(
    shown: List<GalleryItem>,
    videoOpen: MutableState<Pair<List<RVideo>, Int>?>,
    photoOpen: MutableState<Pair<List<GalleryItem>, Int>?>,
    item: GalleryItem,
) {
    if (item.video) {
        // Only the videos in the current filtered view are handed to the player, so
        // next and previous stay within what the user sees. The index is always valid
        // because the clicked item is one of those videos.
        val vids = shown.filter { it.video }
        // The ids get a "g:" prefix, and the extension is the text after the last dot,
        // or empty when the name has no dot.
        val videos = vids.map {
            RVideo(
                "g:${it.id}", it.name, it.dur, it.size,
                false, null, true, it.date,
                it.name.substringAfterLast('.', ""),
                0L, 0L, emptyList()
            )
        }
        videoOpen.value = videos to vids.indexOf(item)
    } else {
        // Photos get the same treatment: the viewer pages only through the photos
        // currently shown.
        val pics = shown.filter { !it.video }
        photoOpen.value = pics to pics.indexOf(item)
    }
}
