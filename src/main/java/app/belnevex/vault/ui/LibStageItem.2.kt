package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.belnevex.vault.library.MediaFiles
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one grid cell. `items` picks the cell, while `list` sets which neighbours the photo
 * viewer or player can page through.
 */
internal class LibStageItem(
    private val items: List<RVideo>,
    private val client: RemoteClient,
    private val lib: RLib,
    private val blur: Boolean,
    private val thumbCache: LibStageThumbCache,
    private val scope: CoroutineScope,
    private val list: List<RVideo>,
    private val numbers: Map<String, Int>,
    private val libState: MutableState<RLib?>,
    private val photosState: MutableState<Pair<List<RVideo>, String>?>,
    private val playingState: MutableState<Pair<List<RVideo>, Int>?>
) {
    @Suppress("LongParameterList")
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val v = items[index]
        // The handler is rebuilt only when scope, client, lib or v change, so recompositions reuse
        // the same instance.
        val onFav = remember(this.scope, client, lib, v) {
            LibStageToggleFavAction(v, this.scope, client, lib, libState)
        }
        // Фото открываются в просмотрщике фото, остальное — в плеере по списку
        val onOpen: () -> Unit = remember(v, list) {
            {
                // isPhoto takes a file name, so the "x." prefix builds one that only the extension
                // decides.
                if (MediaFiles.isPhoto("x.${v.ext}")) {
                    val ps = list.filter { MediaFiles.isPhoto("x.${it.ext}") }
                    photosState.value = ps to v.id
                } else {
                    val ps = list.filter { !MediaFiles.isPhoto("x.${it.ext}") }
                    // Index in the non-photo list, not in `items`; -1 if `list` lacks v.
                    playingState.value = ps to ps.indexOf(v)
                }
            }
        }
        RCard(
            client, v,
            LibStageLabel(lib, numbers, v), lib.thumbs, blur,
            thumbCache, Modifier, null,
            onFav, onOpen
        )
    }
}
