package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

import app.belnevex.vault.remote.RemoteClient

import kotlinx.coroutines.CoroutineScope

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
        LibStageToggleFav(scope, client, lib, libState, video)
    }
}
