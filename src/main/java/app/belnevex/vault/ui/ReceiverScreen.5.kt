/*
 * ScopeStage asks the connected phone which sections it exposes, then opens the vault library, the
 * gallery or a picker between them. A LaunchedEffect keyed on loadTick fetches the scope on the IO
 * dispatcher, and every increment of loadTick refetches it. The reply becomes a pair of flags,
 * vault first and gallery second, and selection overrides routing once the user picks. Errors and
 * the case where nothing is open show buttons that either refetch or hand control back through
 * onRetry.
 */
package app.belnevex.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Экран «подключено к телефону». Шаги: Подключаюсь → (выбор раздела) →
 * Просмотр (галерея) или Хранилище (телефонное).
 */
@Composable
private fun ScopeStage(activity: FragmentActivity, app: App, client: RemoteClient, subtitle: String, onRetry: () -> Unit) {
    // The first value is the vault flag and the second the gallery flag; null means no reply has
    // been handled yet, which shows the connecting text.
    var scope by remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var selection by remember { mutableStateOf<String?>(null) }
    var loadTick by remember { mutableStateOf(0) }

    // Incrementing loadTick cancels any running fetch and starts a new one; runCatching turns a
    // thrown error into a Result, so failures reach onFailure instead of escaping the effect.
    LaunchedEffect(loadTick) {
        // Missing keys default to vault true and gallery false, so an empty JSON object opens only
        // the vault.
        withContext(Dispatchers.IO) { runCatching { client.scope() } }
            .onSuccess { j -> scope = j.optBoolean("vault", true) to j.optBoolean("gallery", false); error = null }
            .onFailure { e ->
                when {
                    // The branches are checked in order, so an authorization refusal is never
                    // treated as a 404 even if its message contains one.
                    e is RemoteClient.NotAuthorized -> error = "Доступ закрыт на телефоне"
                    // 404: считаем, что открыто только хранилище
                    e is RemoteClient.HttpError && e.status == 404 -> scope = true to false
                    (e.message?.contains("404") == true) || (e.message?.contains("нет такого адреса") == true) -> scope = true to false
                    else -> error = "Связь с телефоном потеряна"
                }
            }
    }

    // Stays false while scope is null, so onSwitch falls back to onRetry until the scope is known.
    val both = scope?.let { it.first && it.second } ?: false
    // Если открыты оба раздела, «назад» из раздела возвращает к выбору
    val onSwitch: () -> Unit = if (both) { { selection = null } } else onRetry

    // An explicit selection wins; otherwise a single open section is entered directly, e.g. scope
    // (true, false) goes straight to LibStage with no picker.
    if (selection == "vault" || (scope != null && scope!!.first && !scope!!.second)) {
        LibStage(activity, app, client, subtitle, onRetry, onSwitch)
    } else if (selection == "gallery" || (scope != null && scope!!.second && !scope!!.first)) {
        GalleryStage(client, subtitle, onSwitch)
    } else {
        // The handler is created disabled, so back presses on this screen are not intercepted
        // here.
        BackHandler(false) { onRetry() }
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Povi", color = MaterialTheme.colorScheme.primary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
            Spacer(Modifier.height(24.dp))

            when {
                error != null -> {
                    Text(error!!, fontSize = 20.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Only reruns the fetch; the old error stays on screen until the new
                        // attempt succeeds or fails.
                        TvButton("Повторить", onClick = { loadTick++ })
                        TvButton("Найти телефон снова", onClick = { onRetry() })
                    }
                }
                scope == null -> Text("Подключаюсь…", fontSize = 20.sp)
                // Reached only with scope (false, false), since the two single-section cases were
                // routed above.
                !scope!!.first && !scope!!.second -> {
                    Text("На телефоне ничего не открыто для показа. Включи «Просмотр» или «Хранилище» на экране «Показать на ТВ / компьютере».", fontSize = 18.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    TvButton("Обновить", onClick = { loadTick++ })
                }
                else -> {
                    val fr = remember { FocusRequester() }
                    // Gives the gallery button initial focus so remote navigation has a starting
                    // point; a failed request is ignored.
                    LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                        TvButton("🖼  Просмотр\nфото и видео телефона", primary = false, fontSize = 22, focusRequester = fr, onClick = { selection = "gallery" })
                        TvButton("🔒  Хранилище\nбиблиотека Povi", fontSize = 22, onClick = { selection = "vault" })
                    }
                }
            }
        }
    }
}
