package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope

/** Receives the plan options (sec, cnt, src, auto) chosen in the library stage. */
class LibStagePlanCallback(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val ids: List<*>,
    val client: RemoteClient,
    val dk: String,
    val lib: RLib,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : (Int, Int, Int, Boolean) -> Unit {

    /**
     * Passes the values captured at construction, followed by the four plan options, to
     * libStagePlanCallback unchanged and in the same order.
     */
    override fun invoke(sec: Int, cnt: Int, src: Int, auto: Boolean) {
        libStagePlanCallback(scope, firstState, secondState, ids, client, dk, lib, thirdState, fourthState,
            sec, cnt, src, auto)
    }
}
