package app.belnevex.vault.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Whether a fingerprint or face can unlock here. */
internal fun canUseBiometrics(activity: FragmentActivity): Boolean =
    BiometricManager.from(activity).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

/** Shows the system biometric prompt; [onOk] runs on success, [onError] with the system's reason. */
internal fun askBiometrics(activity: FragmentActivity, title: String, onOk: () -> Unit, onError: (String) -> Unit) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
    }
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
        BiometricPrompt.PromptInfo.Builder().setTitle(title).setNegativeButtonText("PIN")
            .setAllowedAuthenticators(BIOMETRIC_WEAK).build()
    )
}

@Composable
private fun GateColumn(title: String, content: @Composable () -> Unit) {
    Surface {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/** PIN entry while the vault is locked, with the countdown after a lockout and biometric unlock. */
@Composable
internal fun LockScreen(activity: FragmentActivity, app: App) {
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val lockedUntil = remember { mutableLongStateOf(app.pin.lockedUntil()) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val busy = remember { mutableStateOf(false) }
    val bio = remember { app.settings.biometricEnabled && canUseBiometrics(activity) }
    val waitSec = (lockedUntil.longValue - now.longValue + 999) / 1000
    LaunchedEffect(lockedUntil.longValue) {
        while (now.longValue < lockedUntil.longValue) { delay(1000); now.longValue = System.currentTimeMillis() }
    }
    fun submit() {
        if (busy.value || waitSec > 0) return
        busy.value = true
        val entered = pin.value
        pin.value = ""
        scope.launch { unlockWithPin(app, entered, activity, message, lockedUntil, now, busy) }
    }
    GateColumn("Введи PIN") {
        PrivateTextField(pin.value, { pin.value = it }, "PIN", onDone = ::submit, inputType = 2)
        Button(::submit, Modifier.fillMaxWidth(), enabled = !busy.value && waitSec <= 0) { Text("Войти") }
        if (waitSec > 0) Text("Слишком много попыток. Повтори через $waitSec с", color = MaterialTheme.colorScheme.error)
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (bio) OutlinedButton({
            askBiometrics(activity, "Вход", { finishUnlock(activity, app, message) }) { message.value = it }
        }, Modifier.fillMaxWidth()) { Text("Войти по биометрии") }
    }
}

/** First run: the device's mode, then the PIN and, where the device has it, biometric unlock. */
@Composable
internal fun FirstRunScreen(activity: FragmentActivity, app: App, isTv: Boolean, onReceiver: () -> Unit, onDone: () -> Unit) {
    var main by remember { mutableStateOf(false) }
    if (!main) {
        val first = remember { FocusRequester() }
        GateColumn("Как будет работать это устройство?") {
            ModeChoiceMain(isTv, first) { main = true }
            ChoiceCard(
                title = "Приёмник для ТВ",
                body = "Показывать видео и фото с телефона в той же сети. Своей библиотеки здесь нет.",
                initialFocus = if (isTv) first else null,
                onClick = onReceiver,
            )
        }
        return
    }
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val step = remember { mutableIntStateOf(1) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val canBio = remember { canUseBiometrics(activity) }
    if (step.intValue == 2) return GateColumn("Вход по биометрии") {
        Hint("Открывать библиотеку отпечатком или лицом вместо PIN. PIN остаётся запасным способом.")
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({
            askBiometrics(activity, "Вход по биометрии", {
                app.settings.biometricEnabled = true
                onDone()
            }) { error.value = it }
        }, Modifier.fillMaxWidth()) { Text("Включить") }
        OutlinedButton(onDone, Modifier.fillMaxWidth()) { Text("Не сейчас") }
    }
    fun save() {
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch { savePinAndContinue(app, canBio, onDone, pin, step, error, busy) }
    }
    GateColumn("Придумай PIN") {
        Hint("4–8 цифр.")
        PrivateTextField(pin.value, { pin.value = it }, "PIN", onDone = ::save, inputType = 2)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(::save, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Сохранить") }
    }
}
