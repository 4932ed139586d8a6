package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.App

// ── Секция безопасности ───────────────────────────────────────────────────────

/** Работа с фейковым PIN. */
private suspend fun setFakePinFromInput(
    app: App,
    fakeInput: MutableState<String>,
    fakeMsg: MutableState<String>,
    fakeSet: MutableState<Boolean>,
    fakeDlg: MutableState<Boolean>
){
    val len = fakeInput.value.length
    // Only length is checked here, 4 to 8 inclusive; a rejected input leaves the dialog open.
    if(len<4||len>8){fakeMsg.value="От 4 до 8 цифр";return}
    // A false result keeps the dialog open and shows the error instead of marking the PIN set.
    if(app.pin.setFakePin(fakeInput.value)){fakeSet.value=true;fakeDlg.value=false}
    else fakeMsg.value="Должен отличаться от настоящего PIN"
}
