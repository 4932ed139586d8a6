/*
 * Handles entry of a six-digit code: digits are appended to a shared code state, and typing the
 * sixth sends the code to the phone through a RemoteClient built from the Code stage's host and
 * port. A busy flag stops a second submit from overlapping, and the error state is cleared before
 * each try. A wrong code sets the error text and empties the code, no reply sets a different
 * message, and success hands the client to onOk.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readCode(state: MutableState<String>) = state.value

private fun readCodeValue(state: MutableState<String>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Rethrowing CancellationException lets cancelling the scope stop the coroutine instead of showing
 * the no-reply message.
 */
private suspend fun codeStageResult(client: RemoteClient, state: MutableState<String>): Result<Boolean> =
    runCatching { client.connect(readCode(state)) }.onFailure { e ->
        if (e is CancellationException) throw e
    }

// Sends a complete six-digit code to the phone; the busy flag keeps a second submit from starting meanwhile.
private fun submitCode(
    scope: CoroutineScope,
    state: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    code: RStage.Code,
    onOk: (RemoteClient) -> Unit,
) {
    if (readCode(state).length != 6 || isBusy(busy)) return
    setBusy(busy, true)
    setErrorText(err, null)
    scope.launch {
        val client = RemoteClient(code.host, code.port)
        val res = withContext(Dispatchers.IO) { codeStageResult(client, state) }
        // Busy is cleared before the result is handled, so either outcome allows a new submit.
        setBusy(busy, false)
        res
            .onSuccess { ok ->
                if (ok) onOk(client) else {
                    setErrorText(err, "Неверный код")
                    // Emptying the code matters because enterDigit accepts no digits while six are
                    // held.
                    setCodeValue(state, "")
                }
            }
            .onFailure {
                setErrorText(err, "Телефон не отвечает. Проверь, что на нём открыт экран «Показать на ТВ / компьютере». Если подключение не работает, проверь, что устройства находятся в одной сети, а сетевые настройки не блокируют локальные подключения.")
            }
    }
}

private fun enterDigit(state: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, code: RStage.Code, onOk: (RemoteClient) -> Unit, c: Char) {
    // At six digits further keys are ignored. Appending '6' to "12345" gives "123456", which
    // submits at once.
    if (readCode(state).length < 6) {
        setCodeValue(state, readCodeValue(state) + c)
        if (readCode(state).length == 6) submitCode(scope, state, busy, err, code, onOk)
    }
}

private fun digitKey(c: Char, state: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, code: RStage.Code, onOk: (RemoteClient) -> Unit) = enterDigit(state, scope, busy, err, code, onOk, c)

private fun zeroKey(state: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, code: RStage.Code, onOk: (RemoteClient) -> Unit) = enterDigit(state, scope, busy, err, code, onOk, '0')
