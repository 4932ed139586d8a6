/*
 * Turns a sender's JSON library snapshot into an RLib and drives the receiver through three stages
 * held in one state value: Find picks a host and port, Code produces a client, and Lib browses
 * with that client and the sender's name.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.produceState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.player.TvRemotePress
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import app.belnevex.vault.remote.RemoteClient
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.asImageBitmap
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.library.MediaFiles
import app.belnevex.vault.library.PhotoDecoder
import app.belnevex.vault.library.Segment
import java.io.ByteArrayInputStream
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.belnevex.vault.remote.PhoneFinder

// At most four thumbnail requests run at the same time.
internal val thumbnailRequests = Semaphore(4)

/**
 * Throws JSONException when "videos" or "folders" is missing or an entry lacks a required key;
 * everything else falls back to opt defaults.
 */
internal fun parseLib(j: JSONObject): RLib {
    val videos = j.getJSONArray("videos").let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A video without a "tags" array gets an empty tag list rather than null.
            val tg = o.optJSONArray("tags")
            RVideo(
                id = o.getString("id"),
                title = o.getString("title"),
                dur = o.optLong("dur"),
                size = o.optLong("size"),
                fav = o.optBoolean("fav"),
                folder = if (o.isNull("folder")) null else o.optLong("folder"),
                thumb = o.optBoolean("thumb"),
                added = o.optLong("added"),
                ext = o.optString("ext"),
                pos = o.optLong("pos"),
                last = o.optLong("last"),
                tags = tg?.let { t -> (0 until t.length()).map { i -> t.getString(i) } }.orEmpty()
            )
        }
    }
    // Each folder becomes an id-to-name pair in array order.
    val folders = j.getJSONArray("folders").let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            o.getLong("id") to o.getString("name")
        }
    }
    // A missing "view" object becomes an empty one, so every view setting takes its default:
    // thumbs, smartAuto and bestAuto true, smartSec 15, smartCount 2, smartSource 0, other flags
    // false.
    val view = j.optJSONObject("view") ?: JSONObject()
    return RLib(
        videos = videos, folders = folders,
        thumbs = view.optBoolean("thumbs", true),
        blurControl = view.optBoolean("blurControl"),
        blur = view.optBoolean("blur"),
        numbers = view.optBoolean("numbers"),
        smartSec = view.optInt("smartSec", 15),
        smartCount = view.optInt("smartCount", 2),
        smartSource = view.optInt("smartSource", 0),
        smartAuto = view.optBoolean("smartAuto", true),
        bestAuto = view.optBoolean("bestAuto", true)
    )
}

// Switches between finding a sender, entering its code and browsing its library.
@Composable
fun ReceiverScreen(
    activity: FragmentActivity,
    app: App,
    enabled: Boolean,
    onExit: () -> Unit,
    onBack: (() -> Unit)?
) {
    // Held with remember, not rememberSaveable, so a recreated composition starts again at Find.
    var stage by remember { mutableStateOf<RStage>(RStage.Find) }
    // Binding to s lets the branches read the Code and Lib fields through a smart cast.
    when (val s = stage) {
        RStage.Find -> FindStage(app, enabled, onExit, onBack, onPick = { name, host, port ->
            stage = RStage.Code(name, host, port)
        })

        is RStage.Code -> CodeStage(s, onBack = { stage = RStage.Find }, onOk = { c ->
            stage = RStage.Lib(c, s.name)
        })

        is RStage.Lib -> {
            // Back from the library goes to Find, not Code, so reconnecting needs a new code.
            ScopeStage(activity, app, s.client, s.name, onRetry = { stage = RStage.Find })
        }
    }
}

/*
 * Renders a remote-friendly button as a clickable box of centred text. Its background, border and
 * text colour show whether it is focused, pressed by key or pointer, or selected. Center and Enter
 * key events are caught in the preview pass and passed to a TvRemotePress tracker, which decides
 * when onClick runs. Pointer clicks go through clickable instead. When the button loses focus, the
 * tracker and the key highlight are reset.
 */
@Composable
fun TvButton(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    fontSize: Int = 17,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // These flags survive recomposition. After every handled key event, keyPressed is set from
    // press.down.
    var focused by remember { mutableStateOf(false) }
    var keyPressed by remember { mutableStateOf(false) }
    // Each button has its own tracker, which keeps press state between the down and up events of
    // one key.
    val press = remember { TvRemotePress() }
    val interactionSource = remember { MutableInteractionSource() }
    // This is true while a pointer press is in progress, so a touch gets the same highlight as a
    // held remote key.
    val pressed by interactionSource.collectIsPressedAsState()
    val primary = MaterialTheme.colorScheme.primary
    // The active flag controls both the black text and the 3.dp white border.
    val active = focused || keyPressed || pressed
    val shape = RoundedCornerShape(14.dp)
    // The requester is attached only when the caller supplies one, so it is left out by default.
    val focusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
    // Pressed wins over focused; focused alone shows a white background
    val background = when {
        keyPressed || pressed -> primary
        focused -> Color.White
        // The selected tint at 22% alpha shows only when the button is neither pressed nor
        // focused.
        selected -> primary.copy(alpha = 0.22f)
        else -> MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)
    }
    val textColor = when {
        active -> Color.Black
        else -> MaterialTheme.colorScheme.onSurface
    }

    Box(
        modifier = modifier
            .then(focusModifier)
            .clip(shape)
            .background(background)
            .border(
                if (active) 3.dp else 1.dp,
                if (active) Color.White else if (selected) primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                shape
            )
            .onFocusChanged { state ->
                focused = state.isFocused
                // If focus moves away while the key is held, the up event goes elsewhere. Without
                // this reset, keyPressed and the tracker would stay down.
                if (!state.isFocused) {
                    press.reset()
                    keyPressed = false
                }
            }
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Any other key returns false, so D-pad arrows still move focus.
                if (nativeEvent.keyCode in listOf(
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_ENTER,
                        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
                    )
                ) {
                    // A held key sends repeated down events whose repeatCount is above zero. Every
                    // other action, including up, goes to release together with its cancel flag.
                    val outcome = if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
                        press.press(nativeEvent.repeatCount, false)
                    } else {
                        press.release(nativeEvent.isCanceled)
                    }
                    keyPressed = press.down
                    // onClick runs only on CLICK. Returning true consumes the event, so clickable
                    // cannot fire a second time for these keys.
                    if (outcome == TvRemotePress.Action.CLICK) onClick()
                    true
                } else {
                    false
                }
            }
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        // The fontSize parameter is read in sp and defaults to 17.
        Text(text = text, color = textColor, fontSize = fontSize.sp, textAlign = TextAlign.Center)
    }
}

/*
 * Shows a code-entry stage where the user types the code displayed on a phone, using either
 * hardware keys or an on-screen keypad of TvButton entries. The typed digits, a busy flag and an
 * error message are remembered state local to this composable. Key events and keypad buttons both
 * go through digit() for digits and dropLast(1) for deletion, the OK button submits through
 * CodeStageSubmitClick, and
 * both the system back action and the "Назад" button call onBack.
 */
// Entry of the code shown on the phone screen, typed with remote keys or the on-screen keypad.
@Composable
private fun CodeStage(code: RStage.Code, onBack: () -> Unit, onOk: (RemoteClient) -> Unit) {
    // The typed code as a string; backspace removes its last character and leaves an empty string
    // unchanged.
    val digitsState = remember { mutableStateOf("") }
    var digits by digitsState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val scope = rememberCoroutineScope()
    val digit = { c: Char -> enterDigit(digitsState, scope, busyState, errorState, code, onOk, c) }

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
                for (d in row) TvButton(d.toString(), Modifier.width(84.dp), fontSize = 24,
                    focusRequester = if (d == '1') okFocus else null) { digit(d) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TvButton("⌫", Modifier.width(84.dp), fontSize = 24) { digits = digits.dropLast(1) }
            TvButton("0", Modifier.width(84.dp), fontSize = 24) { digit('0') }
            // While busy the label shows "…" instead of "OK".
            TvButton(if (busy) "…" else "OK", Modifier.width(84.dp), selected = true, fontSize = 20,
                onClick = CodeStageSubmitClick(digitsState, scope, busyState, errorState, code, onOk))
        }
        // The width of 272 dp equals three 84 dp buttons plus two 10 dp gaps, so this button lines
        // up with the keypad rows.
        TvButton("Назад", Modifier.width(272.dp), onClick = onBack)
    }
}

/*
 * Handles entry of a six-digit code: digits are appended to a shared code state, and typing the
 * sixth sends the code to the phone through a RemoteClient built from the Code stage's host and
 * port. A busy flag stops a second submit from overlapping, and the error state is cleared before
 * each try. A wrong code sets the error text and empties the code, no reply sets a different
 * message, and success hands the client to onOk.
 */
private fun readCode(state: MutableState<String>) = state.value

private fun readCodeValue(state: MutableState<String>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Rethrowing CancellationException lets cancelling the scope stop the coroutine instead of showing
 * the no-reply message.
 */
private suspend fun codeStageResult(client: RemoteClient, state: MutableState<String>): Result<Boolean> =
    runCatching { client.login(readCode(state)) }.onFailure { e ->
        if (e is CancellationException) throw e
    }

// Sends a complete six-digit code to the phone; the busy flag keeps a second submit from starting meanwhile.
internal fun submitCode(
    scope: CoroutineScope,
    state: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    code: RStage.Code,
    onOk: (RemoteClient) -> Unit,
) {
    if (readCode(state).length != 6 || isBusy(busy)) return
    setBusy(busy, true)
    err.value = null
    scope.launch {
        val client = RemoteClient(code.host, code.port)
        val res = withContext(Dispatchers.IO) { codeStageResult(client, state) }
        // Busy is cleared before the result is handled, so either outcome allows a new submit.
        setBusy(busy, false)
        res
            .onSuccess { ok ->
                if (ok) onOk(client) else {
                    err.value = "Неверный код"
                    // Emptying the code matters because enterDigit accepts no digits while six are
                    // held.
                    state.value = ""
                }
            }
            .onFailure {
                err.value = "Телефон не отвечает. Проверь, что на нём открыт экран «Показать на ТВ / компьютере». Если подключение не работает, проверь, что устройства находятся в одной сети, а сетевые настройки не блокируют локальные подключения."
            }
    }
}

private fun enterDigit(state: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, code: RStage.Code, onOk: (RemoteClient) -> Unit, c: Char) {
    // At six digits further keys are ignored. Appending '6' to "12345" gives "123456", which
    // submits at once.
    if (readCode(state).length < 6) {
        state.value = readCodeValue(state) + c
        if (readCode(state).length == 6) submitCode(scope, state, busy, err, code, onOk)
    }
}

private fun digitKey(c: Char, state: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, code: RStage.Code, onOk: (RemoteClient) -> Unit) = enterDigit(state, scope, busy, err, code, onOk, c)

private fun zeroKey(state: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, code: RStage.Code, onOk: (RemoteClient) -> Unit) = enterDigit(state, scope, busy, err, code, onOk, '0')

/*
 * ScopeStage asks the connected phone which sections it exposes, then opens the vault library, the
 * gallery or a picker between them. A LaunchedEffect keyed on loadTick fetches the scope on the IO
 * dispatcher, and every increment of loadTick refetches it. The reply becomes a pair of flags,
 * vault first and gallery second, and selection overrides routing once the user picks. Errors and
 * the case where nothing is open show buttons that either refetch or hand control back through
 * onRetry.
 */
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
                        TvButton("🖼  Просмотр\nфото и видео телефона", fontSize = 22, focusRequester = fr, onClick = { selection = "gallery" })
                        TvButton("🔒  Хранилище\nбиблиотека Povi", fontSize = 22, onClick = { selection = "vault" })
                    }
                }
            }
        }
    }
}

/*
 * Renders the TV-side browser for a library held on a connected phone. It loads the library
 * through the remote client, then filters, sorts and numbers the items in a grid under a header of
 * controls. Local state decides what replaces the grid, in a fixed priority: a running playback
 * plan, the photo viewer, a resume player, then the plan dialog. Each one returns early so nothing
 * else composes. Closing either player increments reloadKey, which fetches the library again so
 * resume positions refresh. A failed load shows retry buttons instead of the grid.
 */
/**
 * When no explicit onBack is passed, the back key does the same thing as "find the phone again".
 */
@Composable
private fun LibStage(
    activity: FragmentActivity,
    app: App,
    client: RemoteClient,
    address: String,
    onRetry: () -> Unit,
    onBack: () -> Unit = onRetry,
) {
    val scope = rememberCoroutineScope()
    // Read from settings only once, on first composition; each toggle writes the new value back to
    // settings.
    var continueCollapsed by remember { mutableStateOf(app.settings.continueWatchingCollapsed) }
    var lib by remember { mutableStateOf<RLib?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The "fav" branch is checked before the startsWith("f") branch, so "fav" is never treated as
    // a folder; "f7" selects the folder whose id prints as 7.
    var query by remember { mutableStateOf("all") } // "all", "fav" or "f" + folder id
    var sort by remember { mutableStateOf(RSort.ADDED) }
    var newFirst by remember { mutableStateOf(false) } // false = descending order
    // The list to play paired with the index to start at, so the player can move through the whole
    // resume row.
    var resumeAt by remember { mutableStateOf<Pair<List<RVideo>, Int>?>(null) }
    // The photo subset paired with the id of the photo to open first.
    var photoSame by remember { mutableStateOf<Pair<List<RVideo>, String>?>(null) }
    var filter by remember { mutableStateOf(GalleryFilter.ALL) }
    var menuOpen by remember { mutableStateOf(false) }
    // Incrementing this restarts the LaunchedEffect below, which loads the library again.
    var reloadKey by remember { mutableStateOf(0) }
    // Posters already fetched this session, by video id.
    val thumbCache = remember { mutableMapOf<String, Bitmap>() }

    // fetchRemoteLib turns any exception from the client or the parser into an error message
    // instead of a crash; the call runs on the IO dispatcher.
    LaunchedEffect(reloadKey) {
        val r = withContext(Dispatchers.IO) { fetchRemoteLib(client) }
        // Clearing error on success means a successful retry hides the message; a failure leaves
        // the old lib in place, but the non-null error still hides the grid.
        r.onSuccess { lib = it; error = null }
            .onFailure {
                // An authorization refusal gets its own message; every other failure is reported
                // as a lost connection.
                error = if (it is RemoteClient.NotAuthorized) "Доступ закрыт на телефоне"
                else "Связь с телефоном потеряна"
            }
    }
    var planFor by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf<Pair<List<Segment>, Boolean>?>(null) }
    var planNote by remember { mutableStateOf<String?>(null) }

    // Full-screen player and photo viewer replace the library while open.
    playing?.let { (list, kids) ->
        RPlayer(
            client = client,
            list = list.map {
                // Each segment is rewrapped as an RVideo: the flag after the collection id is
                // false, the two numbers are 0 and the list is empty. The extension is the text
                // after the last dot of originalName, or "" if there is no dot.
                RVideo(it.video.id, it.video.title, it.video.durationMs, it.video.sizeBytes,
                    it.video.favorite, it.video.collectionId, false, it.video.addedAt,
                    it.video.originalName.substringAfterLast('.', ""), 0, 0, emptyList())
            },
            startIndex = 0,
            numbersOf = { null },
            segments = list, autoSegments = kids, onClose = { playing = null; reloadKey++ },
        )
        // Returning here means the BackHandler further down is not registered while the player is
        // shown.
        return
    }
    photoSame?.let { (list, startId) ->
        PhotoScreen(list.map { PhotoItem(it.id, it.title) }, startId,
            { id ->
                client.request("GET", "/v/$id").use { resp ->
                    if (resp.code != 200) {
                        // Any status other than 200 gives the viewer null for that photo.
                        null
                    } else {
                        // The whole body is held in memory, with the size limit passed to bytes;
                        // the decoder gets a factory, so every call it makes reads a fresh stream
                        // over the same array.
                        val bytes = resp.bytes(64 * 1024 * 1024)
                        PhotoDecoder.decode { ByteArrayInputStream(bytes) }
                    }
                }
            },
            onClose = { photoSame = null })
        return
    }
    // The label is the 1-based position in the list, found with indexOf: the second of four items
    // reads "2 / 4".
    resumeAt?.let { at ->
        RPlayer(client, at.first, at.second, { v -> "${at.first.indexOf(v) + 1} / ${at.first.size}" },
            onClose = { resumeAt = null; reloadKey++ })
        return
    }

    BackHandler { onBack() }

    val l = lib
    // lib is null only until the first successful load, and an error hides even a library that
    // loaded earlier.
    if (l == null || error != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = error ?: "Загружаю библиотеку…", fontSize = 22.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            if (error != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TvButton("Повторить") { reloadKey++ }
                    TvButton("Найти телефон снова") { onRetry() }
                }
            }
        }
        return
    }

    // Recomputed only when the library, query, sort, order or filter changes, so a reload (a new
    // l) filters again.
    val shown = remember(l, query, sort, newFirst, filter) {
        val search = ""
        l.videos
            .filter {
                when {
                    query == "fav" -> it.fav
                    query.startsWith("f") -> it.folder?.toString() == query.drop(1)
                    else -> true
                } && filter.matches(!MediaFiles.isPhoto("x." + it.ext)) &&
                    (search.isEmpty() || it.title.lowercase().contains(search))
            }
            .let { list ->
                when (sort) {
                    // Every branch sorts ascending, and the step at the end reverses the list
                    // unless newFirst is set. With ADDED and newFirst false, the largest added
                    // value comes first.
                    RSort.ADDED -> list.sortedBy { it.added }
                    RSort.DUR -> list.sortedBy { it.dur }
                    RSort.SIZE -> list.sortedBy { it.size }
                    RSort.TITLE -> list.sortedBy { it.title.lowercase() }
                    RSort.LAST -> list.sortedBy { it.last }
                }
            }
            .let { if (newFirst) it else it.reversed() }
    }
    // 1-based position of each video in the shown list.
    val numbers = remember(shown) { shown.withIndex().associate { (i, v) -> v.id to i + 1 } }
    // "Вернуться к" row: videos started but not finished, most recently watched first.
    val resume = remember(l) {
        // pos must be more than 5000 past the start and more than 5000 before dur: with dur 60000,
        // only pos 5001..54999 counts. last > 0 excludes items with no recorded viewing, and only
        // the 10 with the highest last are kept.
        l.videos
            .filter { it.pos > 5000 && it.pos < it.dur - 5000 && it.last > 0 }
            .sortedByDescending { it.last }
            .take(10)
    }
    // Thumbnails blur only when both library flags are set.
    val blurred = l.blurControl && l.blur

    // On confirm the dialog closes first; the segments are then built on IO from the currently
    // shown list. Success starts playback with the chosen kids flag, and failure puts the
    // exception message into the header text below.
    planFor?.let { id ->
        PlanDialog(id, l, shown.size, { planFor = null }) { sec, count, src, kids ->
            planFor = null
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) { planSegments(client, "smart", sec, count, src, kids, shown.map { it.id }) }
                }
                    .onSuccess { planNote = null; playing = it to kids }
                    .onFailure { planNote = it.message }
            }
        }
        return
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(220.dp),
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header row spans every column of the adaptive grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(address, fontSize = 16.sp, color = Color(0xFF9A9A9A))
                if (resume.isNotEmpty()) {
                    TvButton("Вернуться к") {
                        // The new value is stored in settings right away, so the row keeps its
                        // collapsed or open state the next time the screen is built.
                        continueCollapsed = continueCollapsed != true
                        app.settings.continueWatchingCollapsed = continueCollapsed
                    }
                    if (continueCollapsed != true) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The index is stored with the whole list, so the player opens at the
                            // tapped item.
                            resume.forEachIndexed { i, v ->
                                TvButton(v.title) { resumeAt = resume to i }
                            }
                        }
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    listOf("all" to "Всё", "fav" to "Избранное").forEach { (id, label) ->
                        TvButton(label, onClick = { query = id })
                    }
                    TvButton(if (newFirst) "Сначала новые" else "Сначала старые", onClick = { newFirst = !newFirst })
                    TvButton(
                        when (sort) {
                            RSort.ADDED -> "По дате"
                            RSort.DUR -> "По длине"
                            RSort.SIZE -> "По размеру"
                            RSort.TITLE -> "А–Я"
                            RSort.LAST -> "По просмотру"
                        },
                        onClick = { sort = RSort.values()[(sort.ordinal + 1) % RSort.values().size] },
                    )
                    // Opens or closes the filter row; choosing a filter there also closes it.
                    TvButton(filter.name, onClick = { menuOpen = !menuOpen })
                    l.folders.forEach { (id, name) -> TvButton(name, onClick = { query = "f$id" }) }
                }
                if (menuOpen) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GalleryFilter.values().forEach { f ->
                            TvButton(f.name, onClick = { filter = f; menuOpen = false })
                        }
                    }
                }
                planNote?.let { Text(it, fontSize = 18.sp) }
                Text("Всего: ${shown.size}", fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Keying items by id keeps each grid item's state tied to the same video when the list is
        // re-sorted.
        items(shown, key = { it.id }) { v ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only cached bitmaps are drawn; a video with no entry shows its title button
                // only.
                thumbCache[v.id]?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = null,
                        modifier = if (blurred) Modifier.fillMaxWidth().blur(16.dp) else Modifier.fillMaxWidth(),
                    )
                }
                // The number comes from numbers, so it matches the item's position in the current
                // shown list.
                TvButton("${numbers[v.id]}. ${v.title}") {
                    if (MediaFiles.isPhoto("x." + v.ext)) {
                        // The viewer gets only the photos from the current shown list and opens at
                        // the tapped one; any other item opens the plan dialog.
                        photoSame = shown.filter { MediaFiles.isPhoto("x." + it.ext) } to v.id
                    } else {
                        planFor = v.id
                    }
                }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text("Видео на телефоне создаются и смотрятся только через плеер, без системной галереи.", fontSize = 14.sp, color = Color(0xFF9A9A9A))
        }
    }
}

/**
 * Asks the phone for a plan of moments ([kind] "smart" or "best") over [ids] and turns each entry of
 * its "segments" array into a Segment of a video that carries only what the player reads.
 */
internal fun planSegments(client: RemoteClient, kind: String, sec: Int, count: Int, src: Int, auto: Boolean, ids: List<String>): List<Segment> {
    val arr = libStagePlan(client, kind, sec, count, src, auto, ids).getOrThrow().getJSONArray("segments")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val ext = o.optString("ext")
        val video = VideoEntity(id = o.getString("id"), title = o.optString("title"),
            originalName = if (ext.isEmpty()) o.optString("title") else "x.$ext", durationMs = o.optLong("dur"),
            sizeBytes = 0, addedAt = 0, sha256 = "")
        Segment(video, o.getLong("start"), o.getLong("end"), 0)
    }
}

/*
 * Shows a remote video library as a two-column grid, with a centred placeholder until a library is
 * present in the remembered state. The library, the current selection and the status text all live
 * in state remembered by this composable. Favourite and view changes are posted to the remote
 * client on the IO dispatcher and applied to a copied library value. The mix callback builds a
 * selection from a range of videos without calling the client.
 */
@Composable
private fun LibStage(client: RemoteClient, app: App, onEdit: () -> Unit) {
    // Coroutines launched here are tied to this composition, so pending posts are cancelled when
    // the screen leaves it.
    val scope: CoroutineScope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var lib by remember { mutableStateOf<RLib?>(null) }
    var query by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf<RSort>(RSort.ADDED) }
    var sortOpen by remember { mutableStateOf(false) }
    var selection by remember { mutableStateOf<Pair<List<RVideo>, Int>>(emptyList<RVideo>() to 0) }
    var found by remember { mutableStateOf<Pair<List<RVideo>, String>>(emptyList<RVideo>() to "") }
    var filter by remember { mutableStateOf<GalleryFilter?>(null) }
    var mixOpen by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(0) }
    var pairing by remember { mutableStateOf<String?>(null) }
    var segments by remember { mutableStateOf<Pair<List<Segment>, Boolean>>(emptyList<Segment>() to false) }
    var status by remember { mutableStateOf("Загружаем библиотеку…") }

    // Подпись ролика по его месту в текущей подборке (только в режиме номеров).
    val currentSelection = selection
    // Keyed on the selection so the lambda sees the current list. The label is the 1-based
    // position, so the second picked video reads "Видео 2".
    val selectionLabel = remember(currentSelection) {
        { it: RVideo -> if (lib?.numbers == true) "Видео ${currentSelection.first.indexOf(it) + 1}" else null }
    }

    // A local copy lets the compiler smart-cast the delegated var to non-null for the rest of the
    // function.
    val l = lib
    if (l == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A pairing message replaces the status text, and both texts open settings through
            // onEdit.
            if (pairing != null) {
                Column(Modifier.padding(20.dp).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(pairing!!, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onEdit() })
                    Text("Открыть настройки", color = L4Accent, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp).clickable { onEdit() })
                }
            } else { Text(status, color = L4Dim) }
        }
        // The grid is composed only once a library exists.
        return
    }

    val liveVideos = l.videos
    val numbers: Map<String, Int> = liveVideos.withIndex().associate { (i, v) -> v.id to i + 1 }
    fun label(v: RVideo): String {
        // The number is used only in numbers mode and only when the id has an entry; otherwise the
        // title is shown.
        if (l.numbers) numbers[v.id]?.let { return "$it" }
        return v.title
    }
    fun toggleFav(v: RVideo) {
        // The target value is computed before launching, from the video as it was drawn.
        val next = !v.fav
        scope.launch {
            // runCatching swallows failures, so the star changes only after a successful post.
            withContext(Dispatchers.IO) { runCatching { client.favorite(v.id, next) } }
                .onSuccess {
                    lib = l.copy(videos = l.videos.map { if (it.id == v.id) it.copy(fav = next) else it })
                }
        }
    }
    fun setView(key: String, on: Boolean) {
        // The change is applied locally before the post, and a failed post does not roll it back;
        // any key other than "numbers" sets blur.
        lib = if (key == "numbers") l.copy(numbers = on) else l.copy(blur = on)
        scope.launch { withContext(Dispatchers.IO) { runCatching { client.setView(key, on) } } }
    }

    // Rebuilt when the video list changes, so the pool always comes from the current list.
    val onMix: (Int, Int, Int, Boolean) -> Unit = remember(liveVideos) {
        { from, to, count, shuffle ->
            pairing = null
            status = "Телефон собирает подборку…"
            scope.launch {
                // The bounds are inclusive indices: from=2 and to=4 keep indices 2, 3 and 4.
                val pool = liveVideos.filterIndexed { i, _ -> i in from..to }
                val picked = (if (shuffle) pool.shuffled() else pool).take(count)
                // The requested count is stored with the picks even when the pool is smaller, so
                // it can exceed the list size.
                selection = picked to count
                status = ""
            }
        }
    }

    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize()) {
        // Шапка растянута на всю ширину сетки.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text(status, color = L4Dim)
            }
        }
        // Keying by id keeps item identity when the library copy replaces the list.
        items(liveVideos, key = { it.id }) { v ->
            Row(Modifier.padding(6.dp)) {
                Text(label(v), color = Color.White)
                Text(if (v.fav) "★" else "☆", color = L4Accent, modifier = Modifier.padding(start = 6.dp).clickable { toggleFav(v) })
            }
        }
    }
}

/*
 * Two private screen pieces for a TV remote. RCard is a focusable card that sends OK/Enter key
 * presses and touch press/release to a TvRemotePress, which tells a tap from a long press, and
 * draws a focus ring while focused. PlanDialog is a full-screen form whose choices start from the
 * RLib settings. Its mode is either "best" or anything else, which shows the smart-pick options.
 * The form hands the current choices to onConfirm only when the confirm button is pressed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun RCard(onClick: () -> Unit, onLong: (() -> Unit)?, modifier: Modifier, content: @Composable () -> Unit) {
    // Фокус показываем обводкой
    val tv = LocalTvStyle.current
    // Created once per card; it keeps the state of one key press between its down and up events.
    val press = remember { TvRemotePress() }
    var focused by remember { mutableStateOf(false) }
    // The ring uses the secondary color only while focused. When unfocused, the border below gets
    // width 0 and a transparent color, so the ring disappears.
    val ring = if (focused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surfaceContainerLow
    // The Card's own onClick takes touches; Center, Enter and NumPadEnter go to the press tracker,
    // where a held key gives one long press. Every other key returns false, so D-pad navigation
    // still moves focus. Losing focus resets the press so a held button cannot fire later.
    Card(
        onClick = onClick,
        modifier = modifier
            .onPreviewKeyEvent { e ->
                if (e.key != Key.DirectionCenter && e.key != Key.Enter && e.key != Key.NumPadEnter) return@onPreviewKeyEvent false
                val action = if (e.type == KeyEventType.KeyDown) press.press(e.nativeKeyEvent.repeatCount, onLong != null)
                else press.release(e.nativeKeyEvent.isCanceled)
                if (action == TvRemotePress.Action.CLICK) onClick()
                if (action == TvRemotePress.Action.LONG_CLICK) onLong?.invoke()
                true
            }
            .onFocusChanged { focused = it.isFocused; if (!it.isFocused) press.reset() }
            .focusable()
            .border(
                if (focused) tv.focusRingWidth else 0.dp,
                if (focused) ring else Color.Transparent,
                RoundedCornerShape(if (focused) 24.dp else 16.dp)
            ),
        shape = RoundedCornerShape(if (focused) 24.dp else 16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (focused) MaterialTheme.colorScheme.surfaceContainerHighest
            else MaterialTheme.colorScheme.surfaceContainer,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        border = BorderStroke(1.dp, if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
    ) { content() }
}

@Composable
private fun PlanDialog(
    mode: String,
    lib: RLib,
    listSize: Int,
    onDismiss: () -> Unit,
    onConfirm: (sec: Int, count: Int, src: Int, auto: Boolean) -> Unit
) {
    // These values are seeded from lib once, with no keys, so a later change to lib does not reset
    // what the user has picked.
    var sec by remember { mutableStateOf(lib.smartSec) }
    var count by remember { mutableStateOf(lib.smartCount) }
    // Clamped to 0..1 because only two source buttons exist. For example, a stored 2 shows and
    // sends as 1.
    var src by remember { mutableStateOf(lib.smartSource.coerceIn(0, 1)) }
    // Each mode reads its own saved switching flag: bestAuto for "best", smartAuto otherwise.
    var auto by remember { mutableStateOf(if (mode == "best") lib.bestAuto else lib.smartAuto) }     // true = авто, false = кнопками
    // Back closes the form without confirming.
    BackHandler { onDismiss() }
    // Сразу ставим фокус внутрь диалога
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if firstFocus is attached to nothing. In smart mode it is attached only
    // to the button matching sec, so a stored sec of 4 leaves it unattached. runCatching swallows
    // that error.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(if (mode == "best") "✦ Включить лучшее" else "⚡ Умный подбор", color = MaterialTheme.colorScheme.primary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // In "best" mode the seconds, count and source pickers are hidden, yet onConfirm still
        // receives their seeded values.
        if (mode == "best") {
            Hint("Самые часто смотренные моменты из всей библиотеки телефона, каждый раз немного в другом порядке.")
        } else {
            Hint("Из каждого видео берутся лучшие моменты и идут одной лентой: метки, самые часто смотренные места, затем места из основной части ролика.")
            Text("Секунд в каждом моменте")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button for the current sec is the initial focus target. Any other button
                // gets a null requester.
                items(listOf(3, 5, 7, 10, 15, 30, 60)) { s -> TvButton("${s}с", selected = sec == s, onClick = { sec = s }, focusRequester = if (s == sec) firstFocus else null) }
            }
            Text("Моментов из каждого видео")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(1, 2, 3, 5).forEach { n -> TvButton("$n", selected = count == n, onClick = { count = n }) }
            }
            Text("Откуда брать")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvButton("Вся библиотека", selected = src == 0, onClick = { src = 0 })
                TvButton("Этот список ($listSize)", selected = src == 1, onClick = { src = 1 })
            }
        }
        Text("Переключение")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // In "best" mode the Auto button takes initial focus, since the seconds row is not
            // shown.
            TvButton("Авто", selected = auto, onClick = { auto = true }, focusRequester = if (mode == "best") firstFocus else null)
            TvButton("Сам (кнопками)", selected = !auto, onClick = { auto = false })
        }
        // The hint switches live with auto and describes how the remote keys behave in the chosen
        // switching mode.
        Hint(
            if (auto) "Моменты идут сами. ← → — перемотка момента, ОК — пауза, ↓ — кнопки перехода к предыдущему или следующему моменту. «Назад» скрывает панель, следующее нажатие — выход."
            else "Момент повторяется. ← → — перемотка, ОК — пауза. Нажми ↓, чтобы выбрать предыдущий или следующий момент кнопками. «Назад» скрывает панель, следующее нажатие — выход."
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Passes the current state to onConfirm. The form does not close itself here, so
            // closing is up to the caller.
            TvButton("Собрать и смотреть", selected = true, onClick = { onConfirm(sec, count, src, auto) })
            TvButton("Отмена", onClick = onDismiss)
        }
    }
}

/*
 * Builds two parts of a remote video UI: a modal dialog for setting plan numbers and a shuffle
 * flag, and a card showing one video's thumbnail, name, optional score and play overlay. The
 * dialog holds its four values in local remembered state and edits them through NumberRow
 * steppers. It hands them to onConfirm only when Create is pressed; Cancel or dismissing discards
 * them. The card asks thumbnail() for an image using a request counter, and raising that counter,
 * on a timer or a tap, asks again.
 */
@Composable
private fun WatchPlanDialog(
    host: String,
    lib: RLib,
    total: Int,
    onDismiss: () -> Unit,
    onConfirm: (day: Int, overall: Int, perSession: Int, shuffle: Boolean) -> Unit,
) {
    // Starting values are 10 per day, every video in the library overall, 1 per pass, and shuffle
    // off.
    var perDay by remember { mutableStateOf(10) }
    var overall by remember { mutableStateOf(total) }
    var perSession by remember { mutableStateOf(1) }
    var shuffle by remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Ink2)
                .padding(end = 24.dp, start = 24.dp, top = 24.dp, bottom = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                "Watch videos",
                fontFamily = FontFamily.SansSerif,
                fontSize = 20.sp,
                color = Ivory,
            )
            Text(
                "$host  ·  $total videos",
                fontFamily = FontFamily.SansSerif,
                fontSize = 13.sp,
                color = Silver,
            )
            Spacer(Modifier.height(20.dp))

            // Stepper rows for the plan numbers, in steps of 1 and 5.
            NumberRow("Videos per day", perDay) { perDay = it }
            // NumberRow first floors the value at 1, then this caps it at total. With total 12 and
            // value 10, +5 gives 15, which is cut to 12. With total 0, every press ends at 0,
            // since 1 is then capped to 0.
            NumberRow("Total videos", overall) { overall = it.coerceAtMost(total) }
            // Per day and per pass have no upper cap; their only limit is NumberRow's floor of 1.
            NumberRow("Per daily pass", perSession) { perSession = it }

            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Ink)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Checkbox(shuffle, { shuffle = it },
                    colors = CheckboxDefaults.colors(checkedColor = Ivory, checkmarkColor = Ink))
                Spacer(Modifier.width(10.dp))
                Text("Shuffle", fontSize = 15.sp, color = Ivory, modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onDismiss) { Text("Cancel") }
                Spacer(Modifier.width(8.dp))
                // Sends the values in the order day, overall, perSession, shuffle. Nothing here
                // closes the dialog after Create.
                Button(onClick = { onConfirm(perDay, overall, perSession, shuffle) }) { Text("Create") }
            }
        }
    }
}

/**
 * Stateless stepper that holds no value of its own: it reports the proposed new number through
 * onValue, and the caller decides whether to store it. Decrements stop at 1, so from 3, pressing
 * −5 yields 1 rather than −2. Increments have no upper bound here.
 */
@Composable
private fun NumberRow(label: String, value: Int, onValue: (Int) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Ink)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = 15.sp, color = Ivory, modifier = Modifier.weight(1f))
        TextButton(onClick = { onValue((value - 5).coerceAtLeast(1)) }) { Text("−5") }
        TextButton(onClick = { onValue((value - 1).coerceAtLeast(1)) }) { Text("−1") }
        Text("$value", fontSize = 20.sp, color = Ivory, modifier = Modifier.width(60.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        TextButton(onClick = { onValue(value + 1) }) { Text("+1") }
        TextButton(onClick = { onValue(value + 5) }) { Text("+5") }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Reusable
// ─────────────────────────────────────────────────────────────────────────────

/** The card's picture from the phone, fetched again for each new [req]; null until it arrives. */
@Composable
private fun thumbnail(client: RemoteClient?, video: RVideo, fileName: String, req: Int): State<ImageBitmap?> =
    produceState<ImageBitmap?>(null, client, video.id, fileName, req) {
        value = client?.let { withContext(Dispatchers.IO) { loadThumbnail(it, video) } }
    }

@Composable
fun RCard(
    client: RemoteClient?, video: RVideo, fileName: String,
    canPlay: Boolean, dimmed: Boolean,
    thumbs: Map<*, *>,
    modifier: Modifier, score: Float?,
    onPlay: () -> Unit, onDetail: () -> Unit,
) {
    Box(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Ink2)
            .alpha(if (dimmed) 0.45f else 1f),
    ) {
        // Counts thumbnail requests for this fileName; because remember is keyed on fileName, a
        // different file starts again at 0.
        var req by remember(fileName) { mutableStateOf(0) }
        // req is passed in so that each increment gives thumbnail a new input.
        val img by thumbnail(client, video, fileName, req)
        // Keyed on img, so it runs again only when img changes. When it runs with img still null,
        // a client present and req below 2, it waits 3.5 seconds and then raises req. If img
        // changes during the wait, the coroutine is cancelled before req is raised.
        LaunchedEffect(img) {
            if (img == null && client != null && req < 2) {
                kotlinx.coroutines.delay(3500); req += 1
            }
        }
        if (img != null) {
            // Delegated properties cannot be smart-cast, so !! is needed even after the null
            // check. FillBounds stretches the image to the card's shape.
            Image(img!!, null,
                contentScale = androidx.compose.ui.layout.ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize())
        } else {
            // placeholder — only tappable to request for real videos
            Box(Modifier.fillMaxSize().let {
                // Tapping the placeholder raises req without the limit of 2, which applies only to
                // the timed retry.
                if (client != null) it.clickable {
                    req++ // tap re-requests if placeholder stays
                } else it
            }, contentAlignment = Alignment.Center) {
                Text("…", fontSize = 18.sp, color = Silver)
            }
        }
        // The name strip is placed along the bottom edge, over the image, and long names are cut
        // to one line with an ellipsis.
        Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter)
            .background(Ink.copy(alpha = 0.85f)).padding(4.dp)) {
            Text(fileName, fontSize = 11.sp, color = Ivory, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        if (score != null) {
            Box(Modifier.align(Alignment.TopEnd)
                .background(Ink.copy(alpha = 0.8f), shape = MaterialTheme.shapes.extraSmall)
                .padding(horizontal = 4.dp, vertical = 2.dp)) {
                // The score is printed with two decimals, so 0.876 shows as "0.88". String.format
                // follows the default locale, so the separator may be a comma.
                Text(String.format("%.2f", score), fontSize = 10.sp, color = Silver)
            }
        }
        // Drawn last, this layer sits above everything else and receives taps anywhere on the card
        // first, including over the placeholder. A null indication means no ripple is shown.
        if (canPlay) {
            // Full-cover clickable layer with a centered play icon at half the card's shorter side.
            androidx.compose.foundation.layout.BoxWithConstraints(
                Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onPlay)
            ) {
                // The icon is half the card's shorter side: on a card 160 by 90 dp, it is 45 dp.
                val size = with(androidx.compose.ui.platform.LocalDensity.current) {
                    minOf(maxWidth, maxHeight) * 0.5f
                }
                Image(
                    androidx.compose.ui.res.painterResource(app.belnevex.vault.R.drawable.play_icon),
                    null,
                    modifier = Modifier.size(size).align(Alignment.Center),
                )
            }
        }
    }
}

/*
 * Renders the receiver setup screen, where this device finds another phone whose media it will
 * show and passes the chosen name, host and port to onPick. A PhoneFinder is kept across
 * recompositions and is started and stopped with the screen's lifecycle. Its found flow fills a
 * list of peer buttons, and the first button takes focus. A manual path instead parses a typed
 * address into host and port. The footer shows either a promote action or a plain back button,
 * depending on hasMasterPin and onPromote.
 */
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
            Hint("На телефоне открой экран «Показать на ТВ / компьютере», затем выбери телефон ниже или введи адрес с его экрана.")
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
                    focusRequester = if (i == 0) piFirst else null) {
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
                TvButton("Подключиться", Modifier.fillMaxWidth(), selected = true) {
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
