/*
 * Draws the security settings: biometric sign-in, a false PIN, and locking when the phone is laid
 * face down or shaken. Each switch keeps a local state copy, seeded once from app.settings or
 * app.pin, and changes that copy together with the stored value. The false PIN is typed into a
 * dialog whose Save button runs setFakePinFromInput in a coroutine. That function decides whether
 * the dialog closes and whether the PIN counts as set.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.belnevex.vault.App
import app.belnevex.vault.security.PinPolicy
import kotlinx.coroutines.launch

// ── Секция безопасности ───────────────────────────────────────────────────────

/** Вход по биометрии, ложный PIN (задать, убрать) и блокировка движением телефона. */
@Composable
fun SecuritySection(app: App) {
    // Needed because setFakePinFromInput is a suspend function started from the Save button.
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current.findActivity()
    // Checked only once. If it is false, or no activity is found, the whole biometric section is
    // left out.
    val canBio = remember { activity != null && canUseBiometrics(activity) }
    var bio by remember { mutableStateOf(app.settings.biometricEnabled) }
    var bioMsg by remember { mutableStateOf<String?>(null) }
    val fakeInput = remember { mutableStateOf("") }
    val fakeMsg = remember { mutableStateOf("") }
    val fakeSet = remember { mutableStateOf(app.pin.isFakeSet) }
    val fakeDlg = remember { mutableStateOf(false) }
    var faceDown by remember { mutableStateOf(app.settings.lockOnFaceDown) }
    var shake by remember { mutableStateOf(app.settings.lockOnShake) }

    if (canBio && activity != null) Section("Вход по биометрии") {
        // Switching on asks for a fingerprint or face first, as at the first run.
        SwitchRow("Отпечаток или лицо вместо PIN", "PIN остаётся запасным способом.", bio) { on ->
            bioMsg = null
            // Each toggle clears the previous message first. Switching off writes through at once
            // with no prompt. Switching on sets bio only in the success callback of askBiometrics,
            // and a failure sends its text to bioMsg while the switch stays off.
            if (!on) { bio = false; app.settings.biometricEnabled = false }
            else askBiometrics(activity, "Вход по биометрии", { bio = true; app.settings.biometricEnabled = true }) { bioMsg = it }
        }
        bioMsg?.let { StatusText(it) }
    }
    Section("Ложный PIN") {
        Hint("Если ввести его вместо настоящего, откроется пустая библиотека, а оставленные страницы браузера сотрутся.")
        if (fakeSet.value) {
            // Removing the false PIN happens at once, with no confirmation.
            OutlinedButton(onClick = { app.pin.clearFakePin(); fakeSet.value = false }) { Text("Убрать ложный PIN") }
        } else {
            // Each opening resets the field and the message, because both are remembered state
            // that survives the dialog closing.
            Button(onClick = { fakeInput.value = ""; fakeMsg.value = ""; fakeDlg.value = true }) { Text("Задать ложный PIN") }
        }
    }
    Section("Блокировка движением") {
        // MotionLock reads these settings; it starts listening when Povi comes to the front.
        SwitchRow("Экраном вниз", "Povi блокируется, если положить телефон экраном вниз.", faceDown) {
            // The shown switch state and the stored setting change together, with nothing to
            // confirm.
            faceDown = it; app.settings.lockOnFaceDown = it
        }
        SwitchRow("Встряхивание", "Povi блокируется, если встряхнуть телефон.", shake) {
            shake = it; app.settings.lockOnShake = it
        }
    }
    // Dismissing or pressing Cancel only hides the dialog and leaves fakeSet as it was. Only a
    // successful Save marks the PIN as set and closes the dialog.
    if (fakeDlg.value) AlertDialog(
        onDismissRequest = { fakeDlg.value = false },
        title = { Text("Ложный PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrivateTextField(fakeInput.value, { fakeInput.value = it }, "4–8 цифр", inputType = 2)
                if (fakeMsg.value.isNotEmpty()) StatusText(fakeMsg.value)
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { setFakePinFromInput(app, fakeInput, fakeMsg, fakeSet, fakeDlg) } }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = { fakeDlg.value = false }) { Text("Отмена") } },
    )
}

/** Работа с фейковым PIN. */
private suspend fun setFakePinFromInput(
    app: App,
    fakeInput: MutableState<String>,
    fakeMsg: MutableState<String>,
    fakeSet: MutableState<Boolean>,
    fakeDlg: MutableState<Boolean>
){
    // 4 to 8 digits, as setFakePin requires; a rejected input leaves the dialog open.
    if(!PinPolicy.isValid(fakeInput.value)){fakeMsg.value="От 4 до 8 цифр";return}
    // A false result keeps the dialog open and shows the error instead of marking the PIN set.
    if(app.pin.setFakePin(fakeInput.value)){fakeSet.value=true;fakeDlg.value=false}
    else fakeMsg.value="Должен отличаться от настоящего PIN"
}
