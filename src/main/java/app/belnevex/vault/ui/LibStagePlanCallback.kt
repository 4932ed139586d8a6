package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient
import app.belnevex.vault.library.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Receives the plan options (sec, cnt, src, auto) chosen in the library stage. */
internal class LibStagePlanCallback(
    val scope: CoroutineScope,
    val dialog: MutableState<String?>,
    val message: MutableState<String?>,
    val ids: List<String>,
    val client: RemoteClient,
    val kind: String,
    val lib: RLib,
    val playing: MutableState<Pair<List<Segment>, Boolean>?>,
    val busy: MutableState<Boolean>,
) : (Int, Int, Int, Boolean) -> Unit {

    /**
     * Passes the values captured at construction, followed by the four plan options, to
     * libStagePlanCallback unchanged and in the same order.
     */
    override fun invoke(sec: Int, cnt: Int, src: Int, auto: Boolean) {
        libStagePlanCallback(scope, dialog, message, ids, client, kind, lib, playing, busy,
            sec, cnt, src, auto)
    }
}

/**
 * Closes the plan dialog and asks the phone for the plan ([kind] "smart" or "best"); the segments
 * then play with the chosen auto flag, or the failure's message is shown. Busy while the phone works.
 */
private fun libStagePlanCallback(
    scope: CoroutineScope, dialog: MutableState<String?>, message: MutableState<String?>, ids: List<String>,
    client: RemoteClient, kind: String, lib: RLib, playing: MutableState<Pair<List<Segment>, Boolean>?>,
    busy: MutableState<Boolean>, sec: Int, cnt: Int, src: Int, auto: Boolean,
) {
    dialog.value = null
    busy.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { planSegments(client, kind, sec, cnt, src, auto, ids) } }
            .onSuccess { message.value = null; playing.value = it to auto }
            .onFailure { message.value = it.message }
        busy.value = false
    }
}
