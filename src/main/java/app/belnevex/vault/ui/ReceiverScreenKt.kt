/*
 * Renders the receiver setup screen, where this device finds another phone whose media it will
 * show and passes the chosen name, host and port to onPick. A PhoneFinder is kept across
 * recompositions and is started and stopped with the screen's lifecycle. Its found flow fills a
 * list of peer buttons, and the first button takes focus. A manual path instead parses a typed
 * address into host and port. The footer shows either a promote action or a plain back button,
 * depending on hasMasterPin and onPromote.
 */
package app.belnevex.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.belnevex.vault.App
import app.belnevex.vault.remote.PhoneFinder

@Composable
private fun FindStage(
    app: App,
    hasMasterPin: Boolean,
    onBack: () -> Unit,
    onPromote: (() -> Unit)?,
    onPick: (name: String, host: String, port: Int) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one finder for as long as this stage stays composed; the lifecycle effect
    // below is keyed on it, so a new finder would restart that effect.
    val finder = remember { PhoneFinder(context) }
    // Each emission of found recomposes the screen, switching the section title and rebuilding the
    // peer buttons.
    val found by finder.found.collectAsState()
    // These states are remembered, so the manual form and its error survive recomposition but
    // reset once the stage leaves the composition.
    var manual by remember { mutableStateOf(false) }
    var manualAddress by remember { mutableStateOf("") }
    var manualError by remember { mutableStateOf<String?>(null) }

    // поиск телефона идёт, пока экран на переднем плане
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the finder and the owner, so a new owner first removes the old observer and stops
    // the finder, then registers again; onDispose always stops the search when the stage leaves.
    DisposableEffect(finder, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> finder.start()
                Lifecycle.Event.ON_STOP -> finder.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) finder.start()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            finder.stop()
        }
    }
    // Back is intercepted only when there is no master PIN; with a PIN, system back is not handled
    // here, and the footer may offer promotion instead.
    if (!hasMasterPin) BackHandler(onBack = onBack)

    val piFirst = remember { FocusRequester() }
    // The key changes only between empty and non-empty, so focus jumps to the first peer when one
    // appears, not on every list change; runCatching absorbs the failure requestFocus raises when
    // no button holds the requester yet, as when the list is empty.
    LaunchedEffect(found.isNotEmpty()) { runCatching { piFirst.requestFocus() } }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Povi · приёмник", fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary)
        Text(
            "Это устройство станет приёмником: на нём будут показываться видео и фото с другого " +
                "телефона, на котором открыт Povi. Своя библиотека здесь не меняется.",
            fontSize = 15.sp,
        )

        // 1. Как подключиться
        Section("Как подключиться") {
            ComposableSingletonsReceiverScreen.lambda1()
        }

        // 2. Автопоиск в сети
        Section(
            if (found.isEmpty()) "Ищу телефон в сети…" else "Найдено"
        ) {
            if (found.isEmpty()) Hint(
                "Поиск обновляется автоматически. Убедись, что на телефоне включена передача и " +
                    "оба устройства находятся в одной домашней сети."
            )
            // Only index 0 gets piFirst, so exactly one button is attached to the requester; each
            // button sends its peer's own name, host and port to onPick.
            found.forEachIndexed { i, peer ->
                TvButton("${peer.name}   ${peer.host}:${peer.port}",
                    Modifier.fillMaxWidth(),
                    filled = false,
                    requester = if (i == 0) piFirst else null) {
                    onPick(peer.name, peer.host, peer.port)
                }
            }
        }

        // 3. Ручной ввод адреса с экрана телефона
        if (!manual) {
            TvButton("Ввести адрес вручную", Modifier.fillMaxWidth()) { manual = true }
        } else {
            Section("Адрес с экрана телефона") {
                Box(Modifier.fillMaxWidth().height(52.dp).border(1.5.dp,
                    MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart) {
                    // Input is trimmed on every change, so surrounding spaces never reach the
                    // parser below.
                    PrivateTextField(manualAddress,
                        { manualAddress = it.trim() },
                        "например 192.168.1.176:8765")
                }
                manualError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TvButton("Подключиться", Modifier.fillMaxWidth(), filled = true) {
                    val clean = manualAddress.removePrefix("http://").trimEnd('/')
                    val host = clean.substringBefore(':')
                    val port = clean.substringAfter(':', "8765").toIntOrNull()
                    if (host.isBlank() || port == null) {
                        manualError = "Нужен адрес вида 192.168.1.176:8765"
                    } else {
                        // A manual entry has no advertised name, so the host also serves as the
                        // name.
                        onPick(host, host, port)
                    }
                }
            }
        }
        // The promote option appears only when a master PIN exists and a callback was supplied;
        // otherwise a back button calling onBack is the way out.
        if (hasMasterPin && onPromote != null) {
            Spacer(Modifier.height(24.dp))
            Hint(
                "Хочешь хранить видео на этом устройстве? Тогда переключи его в обычный режим " +
                    "(появится свой PIN и своя библиотека).",
            )
            TvButton("Сделать основным устройством", Modifier.fillMaxWidth()) { onPromote() }
        } else {
            TvButton("Назад", Modifier.fillMaxWidth()) { onBack() }
        }
    }
}
