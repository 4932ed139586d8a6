/*
 * Renders a full-screen, scrollable notice for when storage recovery could not finish, with a
 * button that reruns the recovery check and a button that opens an info dialog. Three remembered
 * flags drive the screen: busy disables the retry button while a check runs, failed reveals a
 * message after an unsuccessful attempt, and info toggles the dialog. A retry launches in the
 * composition's coroutine scope, runs app.retryStorageRecovery on the IO dispatcher, then writes
 * its result back into those flags.
 */
package app.belnevex.vault.ui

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.belnevex.vault.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun StorageRecoveryScreen(app: App) {
    val scope = rememberCoroutineScope()
    // True from the click until the check finishes; it both disables the retry button and swaps
    // its label.
    var busy by remember { mutableStateOf(false) }
    // Stays false until a retry returns false, so the extra message is hidden when the screen
    // first appears.
    var failed by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }

    Surface {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Библиотека временно недоступна", style = MaterialTheme.typography.headlineSmall)

            Text(
                "Не удалось безопасно завершить восстановление резервной копии. " +
                    "Чтобы не повредить данные, Povi пока не открывает библиотеку.",
            )

            Text(
                "Не удаляй приложение и не очищай его данные. Попробуй проверить " +
                    "восстановление ещё раз. Если ошибка повторяется, напиши разработчику: dev@contact.example.",
            )

            // Only shown after at least one completed retry reported failure.
            if (failed) {
                Text(
                    "Восстановление пока не удалось завершить. Данные не сбрасывались.",
                )
            }

            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // The recovery check touches storage, so it runs off the main thread.
                            val ok = withContext(Dispatchers.IO) { app.retryStorageRecovery() }
                            // A false result sets failed to true and shows the message; a later
                            // true result hides it again.
                            failed = !ok
                        } finally {
                            // In finally so the button is re-enabled even if the recovery call
                            // throws.
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (busy) "Проверяю…" else "Проверить ещё раз")
            }

            OutlinedButton(
                onClick = { info = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Что это значит?") }
        }
    }

    // Shown while info is true; dismissing the dialog clears the flag.
    if (info) AppInfoDialog(onDismiss = { info = false })
}
