/*
 * Shows a code-entry stage where the user types the code displayed on a phone, using either
 * hardware keys or an on-screen keypad of TvButton entries. The typed digits, a busy flag and an
 * error message are remembered state local to this composable. Key events and keypad buttons both
 * go through digit() for digits and dropLast(1) for deletion, the OK button calls submit(), and
 * both the system back action and the "Назад" button call onBack.
 */
package app.belnevex.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.remote.RemoteClient

// Entry of the code shown on the phone screen, typed with remote keys or the on-screen keypad.
@Composable
private fun CodeStage(code: RStage.Code, onBack: () -> Unit, onOk: (RemoteClient) -> Unit) {
    // The typed code as a string; backspace removes its last character and leaves an empty string
    // unchanged.
    var digits by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Routes the system back action to the same onBack callback used by the "Назад" button.
    BackHandler(onBack = onBack)
    val okFocus = remember { FocusRequester() }
    // runCatching swallows any failure from requestFocus, so a missing focus target cannot crash
    // the screen on first composition.
    LaunchedEffect(Unit) { runCatching { okFocus.requestFocus() } }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(32.dp)
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Keys without a printable character give code 0, which is not a digit, so they
                // fall through to the Backspace and Delete checks.
                val ch = ev.nativeKeyEvent.unicodeChar.toChar()
                when {
                    // Returning true consumes the key event so it does not propagate further.
                    ch in '0'..'9' -> { digit(ch); true }
                    ev.key == Key.Backspace || ev.key == Key.Delete -> { digits = digits.dropLast(1); true }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Код с экрана телефона", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        Text(code.name, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
        // Pads the display to six places with dots, so "12" is shown as "12····".
        Text(digits.padEnd(6, '·'), fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        for (row in listOf("123", "456", "789")) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only the "1" button receives the focus requester, so initial focus lands there.
                for (d in row) TvButton(d.toString(), Modifier.width(84.dp), textSize = 24,
                    requester = if (d == '1') okFocus else null) { digit(d) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TvButton("⌫", Modifier.width(84.dp), textSize = 24) { digits = digits.dropLast(1) }
            TvButton("0", Modifier.width(84.dp), textSize = 24) { digit('0') }
            // While busy the label shows "…" instead of "OK".
            TvButton(if (busy) "…" else "OK", Modifier.width(84.dp), filled = true, textSize = 20) { submit() }
        }
        // The width of 272 dp equals three 84 dp buttons plus two 10 dp gaps, so this button lines
        // up with the keypad rows.
        TvButton("Назад", Modifier.width(272.dp), onClick = onBack)
    }
}
