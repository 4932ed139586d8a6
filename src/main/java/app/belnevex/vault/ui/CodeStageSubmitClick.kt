package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope

/** Click handler that submits the entered code. */
internal class CodeStageSubmitClick(
    val firstState: MutableState<String>,
    val scope: CoroutineScope,
    val secondState: MutableState<Boolean>,
    val thirdState: MutableState<String?>,
    val stage: RStage.Code,
    val callback: (RemoteClient) -> Unit,
) : () -> Unit {

    /**
     * Forwards the captured states, stage and callback unchanged. The click itself carries no
     * arguments.
     */
    override fun invoke() {
        submitCode(scope, firstState, secondState, thirdState, stage, callback)
    }
}
