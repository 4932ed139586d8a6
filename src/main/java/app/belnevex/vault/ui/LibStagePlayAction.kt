/*
 * Starts playback by storing the list and the video's index in it; indexOf gives -1 if absent.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

internal class LibStagePlayAction(
    private val cont: List<RVideo>,
    private val video: RVideo,
    private val playingState: MutableState<Pair<List<RVideo>, Int>?>,
) : Function0<Unit> {
    override fun invoke() {
        playingState.value = cont to cont.indexOf(video)
    }
}
