/*
 * Logs in with the entered code and returns the Boolean, or any thrown exception, as a Result.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient

internal fun codeStageSubmitRes(client: RemoteClient, codeState: MutableState<String>): Result<Boolean> {
    return runCatching {
        client.login(codeState.value)
    }
}
