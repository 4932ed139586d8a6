/*
 * Draws one horizontal row of video cards for a library. LibStageRow remembers the lazy-list
 * content block, and LibStageRowContent renders each index by building that card's label, watched
 * fraction and click handlers and passing them to RCard. Favourite clicks go through
 * LibStageToggleFavAction, which writes a changed copy of lib into libState only when the phone
 * call succeeds. Play clicks set playingState to this row's list and the video's position in it.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import app.belnevex.vault.remote.RemoteClient

import kotlinx.coroutines.CoroutineScope

internal class LibStageRow(
    private val cont: List<RVideo>,
    private val client: RemoteClient,
    private val lib: RLib,
    private val numbers: Map<String, Int>,
    private val blur: Boolean,
    private val scope: CoroutineScope,
    private val thumbCache: MutableMap<String, ImageBitmap>,
    private val libState: MutableState<RLib?>,
    private val playingState: MutableState<Pair<List<RVideo>, Int>?>,
) {
    @Composable
    fun invoke() {
        // The block is rebuilt only when one of these six inputs changes; thumbCache, libState and
        // playingState are not keys, so the block keeps the instances it captured when first
        // remembered.
        val content: LazyListScope.() -> Unit = remember(cont, client, lib, numbers, blur, scope) {
            {
                // One LibStageRowContent serves every index in this block.
                val rowContent =
                    LibStageRowContent(cont, client, lib, numbers, blur, scope, thumbCache, libState, playingState)
                // Keys are prefixed so they stay distinct from other rows' item keys.
                items(
                    cont.size,
                    key = LibStageKeyByIndex<RVideo>({ "c" + it.id }, cont),
                    contentType = LibStageContentTypeByIndex<RVideo>(LibStageDefaultContentType(), cont),
                ) { index ->
                    rowContent.invoke(this, index)
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

private class LibStageRowContent(
    private val cont: List<RVideo>,
    private val client: RemoteClient,
    private val lib: RLib,
    private val numbers: Map<String, Int>,
    private val blur: Boolean,
    private val scope: CoroutineScope,
    private val thumbCache: MutableMap<String, ImageBitmap>,
    private val libState: MutableState<RLib?>,
    private val playingState: MutableState<Pair<List<RVideo>, Int>?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index is supplied by items(), in the range 0 until cont.size.
        val video = cont[index]
        val label = libStageLabel(lib, numbers, video)
        // Watched fraction; the duration is clamped to avoid dividing by zero.
        val progress = video.pos.toFloat() / video.dur.coerceAtLeast(1L)
        // Re-remembered when video or lib changes, so the action flips this composition's fav flag
        // against this lib copy; libState is not a key.
        val onFav = remember(scope, client, lib, video) {
            LibStageToggleFavAction(video, scope, client, lib, libState)
        }
        val onPlay = remember(cont, video) {
            LibStagePlayAction(cont, video, playingState)
        }
        RCard(
            client,
            video,
            label,
            lib.thumbs,
            blur,
            thumbCache,
            Modifier.width(220.dp),
            progress,
            onFav,
            onPlay,
        )
    }
}
