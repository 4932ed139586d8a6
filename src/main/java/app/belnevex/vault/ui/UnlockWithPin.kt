package app.belnevex.vault.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import app.belnevex.vault.App
import app.belnevex.vault.security.PinResult

import java.util.concurrent.CancellationException

internal suspend fun unlockWithPin(
    app: App,
    entered: String,
    activity: FragmentActivity,
    message: MutableState<String?>,
    lockedUntil: MutableLongState,
    now: MutableLongState,
    busy: MutableState<Boolean>,
) {
    try {
        when (val result = app.pin.verify(entered)) {
            is PinResult.Ok -> finishUnlock(activity, app, message)
            is PinResult.Fake -> UnlockGate.run(activity.lifecycle) {
                // Parked browser state is dropped before the decoy session is unlocked.
                app.browser.dropParked()
                app.session.unlockDecoy()
            }
            is PinResult.Wrong -> message.value = "Неверный PIN. Осталось попыток: ${result.attemptsLeft}"
            is PinResult.Locked -> {
                lockedUntil.longValue = result.untilMs
                // now is refreshed along with lockedUntil so the countdown measures from the
                // current time.
                now.longValue = System.currentTimeMillis()
                message.value = null
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops and is not reported as a PIN failure.
        throw e
    } catch (_: Exception) {
        message.value = "Не удалось проверить PIN. Попробуй снова или войди по биометрии, если она включена."
    } finally {
        // Runs on success, failure and cancellation, so busy is always released.
        busy.value = false
    }
}

/**
 * The real unlock, run only while the screen is at least STARTED (below that nothing happens and
 * the user enters the PIN again); a refusal, such as a restore still running, shows its reason.
 */
internal fun finishUnlock(activity: FragmentActivity, app: App, message: MutableState<String?>) {
    runCatching { UnlockGate.run(activity.lifecycle) { app.session.unlock() } }
        .onFailure { message.value = it.message }
}
