/*
 * Binds one gallery item, its list and both viewer states into a no-argument callback that passes
 * them to galleryStageOpen when invoked.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

internal class GalleryOpenAction(
    private val g: GItem,
    private val list: List<GItem>,
    private val videoState: MutableState<Pair<List<RVideo>, Int>?>,
    private val photoState: MutableState<Pair<List<GItem>, Int>?>,
) : () -> Unit {
    override fun invoke() {
        galleryStageOpen(list, videoState, photoState, g)
    }
}
