package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click handler that submits the entered code. */
class CodeStageSubmitClick(
    val firstState: MutableState<*>,
    val scope: CoroutineScope,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val stage: RStage.Code,
    val callback: Function1<*, *>,
) : () -> Unit {

    /**
     * Forwards the captured states, stage and callback unchanged. The click itself carries no
     * arguments.
     */
    override fun invoke() {
        codeStageSubmitClick(firstState, scope, secondState, thirdState, stage, callback)
    }
}
