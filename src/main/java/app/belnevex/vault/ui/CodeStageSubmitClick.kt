package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope

/** Click handler that submits the entered code. */
internal class CodeStageSubmitClick(
    val digits: MutableState<String>,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val stage: RStage.Code,
    val onPaired: (RemoteClient) -> Unit,
) : () -> Unit {

    /**
     * Forwards the captured states, stage and onPaired unchanged. The click itself carries no
     * arguments.
     */
    override fun invoke() {
        submitCode(scope, digits, busy, error, stage, onPaired)
    }
}
