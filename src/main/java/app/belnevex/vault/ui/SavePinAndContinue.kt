/*
 * Stores the entered PIN, then goes to step 2 when biometrics can be used or calls onDone; a
 * failure shows its message instead.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.belnevex.vault.App

internal suspend fun savePinAndContinue(
    app: App,
    canBio: Boolean,
    onDone: () -> Unit,
    pin: MutableState<String>,
    step: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val value = pin.value
        app.pin.setPin(value)
        if (canBio) step.value = 2 else onDone()
    } catch (e: Exception) {
        error.value = "Не удалось сохранить PIN: ${e.message}"
    }
    // Reset after success and after a caught failure.
    busy.value = false
}
