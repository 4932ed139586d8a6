package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

import app.belnevex.vault.remote.RemoteClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds this row's video, scope and library so the toggle runs with them on click.
 */
internal class LibStageToggleFavAction(
    private val video: RVideo,
    private val scope: CoroutineScope,
    private val client: RemoteClient,
    private val lib: RLib,
    private val libState: MutableState<RLib?>,
) : Function0<Unit> {
    override fun invoke() {
        libStageFlipFav(scope, client, lib, libState, video)
    }
}

/** Sends the flipped star to the phone; only after it succeeds does the library copy change. */
internal fun libStageFlipFav(scope: CoroutineScope, client: RemoteClient, lib: RLib, libState: MutableState<RLib?>, video: RVideo) {
    val next = !video.fav
    scope.launch {
        withContext(Dispatchers.IO) { libStageToggleFav(client, video, next) }.onSuccess {
            libState.value = lib.copy(videos = lib.videos.map { if (it.id == video.id) it.copy(fav = next) else it })
        }
    }
}

/** A card's label: its number in numbers mode when it has one, else its title. */
internal fun libStageLabel(lib: RLib, numbers: Map<String, Int>, v: RVideo): String =
    numbers[v.id]?.takeIf { lib.numbers }?.toString() ?: v.title
