/*
 * Builds the in-app browser screen from the browser holder's state flows, plus screen-local
 * Compose state for the address text, home mode, open menus and the one open dialog. BrowserScreen
 * collects those flows, adopts the holder's WebView when shown and when the active tab changes,
 * and uses effects to keep the address in step with the page and to time out the overlay controls.
 * The page area shows either the adopted WebView or the bookmarks, with the dialogs stacked after
 * it. MediaDialog probes each found media URL once and hands a click to beginMediaDownload, which
 * starts a file or HLS download or reads a master playlist to offer its variants. The rest are
 * one-line getters and setters over Compose State objects.
 */
package app.belnevex.vault.ui

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.belnevex.vault.App
import app.belnevex.vault.db.BookmarkEntity
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.download.DownloadJob
import app.belnevex.vault.download.DownloadRequest
import app.belnevex.vault.download.HlsParser
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.web.BrowserControlsVisibility
import app.belnevex.vault.web.BrowserHolder
import app.belnevex.vault.web.MediaRules
import app.belnevex.vault.web.ModalRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The in-app browser: the active tab's page (or, on a blank tab, the bookmarks) under the address
 * bar, with the overlay controls, the tab grid, the menu and the browser's dialogs.
 */
@Composable
internal fun BrowserScreen(activity: FragmentActivity, app: App, onBack: () -> Unit) {
    // Page, tab and prompt state all come from this holder; the locals below keep only screen-side
    // choices such as the typed address and which overlay is open.
    val holder = app.browser
    val scope = rememberCoroutineScope()
    // The WebView currently shown; while it is null the page area falls back to the bookmarks, as
    // it does in home mode.
    val web = remember { mutableStateOf<WebView?>(null) }
    val home = remember { mutableStateOf(false) }
    // True once the user has typed into the address field; while it is set, the url effect below
    // leaves the typed text alone.
    val addressDirty = remember { mutableStateOf(false) }
    val address = remember { mutableStateOf("") }
    val menuOpen = remember { mutableStateOf(false) }
    val tabsOpen = remember { mutableStateOf(false) }
    val backInProgress = remember { mutableStateOf(false) }
    val navFocused = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<BrowserDialog?>(null) }
    // Seeded once from settings; the menu toggle flips it and writes it back, so its label updates
    // without rereading settings.
    val adblock = remember { mutableStateOf(app.settings.adBlock) }
    // Both stamps are uptime milliseconds that BrowserControlsVisibility compares against the
    // current time to decide whether the overlay controls show.
    val controlsShownAt = remember { mutableLongStateOf(0L) }
    val lastInteractionAt = remember { mutableLongStateOf(0L) }
    // Exists only to force a recomposition when a hide timer ends: the effect on `controls` writes
    // the current uptime here, and that write makes `controls` be evaluated again with a later
    // time.
    val clock = remember { mutableLongStateOf(0L) }
    val url = holder.url.collectAsState()
    val title = holder.title.collectAsState()
    val customView = holder.customView.collectAsState()
    val active = holder.activeWeb.collectAsState()
    val tabTitles = holder.tabTitles.collectAsState()
    val currentTab = holder.currentTab.collectAsState()
    val canGoBack = holder.canGoBack.collectAsState()
    val canGoForward = holder.canGoForward.collectAsState()
    val loading = holder.isLoading.collectAsState()
    val notice = holder.notice.collectAsState()
    val modal = holder.modal.collectAsState()
    val ssl = holder.sslPrompt.collectAsState()
    val tick = holder.userInteractionTick.collectAsState()
    // ctrl may be null; remember(ctrl) keeps one flow per ctrl value, so collectAsState is not
    // handed a new flow on every recomposition, and a null ctrl yields an empty bookmark list.
    val ctrl = app.library.collectAsState().value
    val bookmarks = remember(ctrl) { ctrl?.bookmarks ?: flowOf(emptyList()) }.collectAsState(emptyList())

    // The screen takes the holder's pages while it is shown and hands them back when it leaves.
    DisposableEffect(holder) {
        // The page from obtain(activity) is adopted as soon as the screen enters composition,
        // before any tab change is seen.
        browserAdoptWeb(holder, web, home, addressDirty, address, holder.obtain(activity))
        // The returned object is the effect's dispose action, run when the screen leaves
        // composition or the holder changes.
        HolderDetachDisposable(holder)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The DisposableEffectScope is passed in so browserWakeOnResume can build its own dispose
    // result for the lifecycle observer.
    DisposableEffect(lifecycleOwner) { browserWakeOnResume(lifecycleOwner, holder, this) }
    // A popup, a closed site or a reset may change the active tab without the screen asking.
    LaunchedEffect(active.value) { active.value?.let { browserAdoptWeb(holder, web, home, addressDirty, address, it) } }
    // Keyed on the page url: a redirect or a link click rewrites the field unless the user is
    // editing it, and a null url shows an empty field.
    LaunchedEffect(url.value) { if (!addressDirty.value) writeText(address, url.value.orEmpty()) }
    // Each new tick from the holder restarts this effect and restamps the times, which brings the
    // overlay controls back.
    LaunchedEffect(tick.value) { browserRevealControls(controlsShownAt, lastInteractionAt) }
    // A notice is cleared 4000 ms after it appears; a newer notice restarts the effect and gets
    // its own full 4000 ms, while the null written here restarts it and does nothing.
    LaunchedEffect(notice.value) { if (notice.value != null) { delay(4000L); holder.notice.value = null } }
    // Every system back press goes through browserBack, which gets all the state it may reset and
    // onBack to leave the screen.
    BackHandler { browserBack(holder, onBack, scope, customView, menuOpen, home, backInProgress, addressDirty, address) }

    // maxOf keeps the later of the timer's stamp and the uptime read during this composition;
    // eligible is false on the bookmarks page, so the controls are judged only over a real page.
    val controls = BrowserControlsVisibility.evaluate(
        maxOf(clock.longValue, SystemClock.uptimeMillis()), lastInteractionAt.longValue,
        eligible = !home.value && web.value != null, hasFocus = navFocused.value, menuOpen = menuOpen.value,
    )
    // Keyed on the evaluation result, so a new result cancels the pending delay; with
    // hideAfterMillis of 3000, the clock is bumped 3 s later and the controls are evaluated again,
    // and a null value starts no timer.
    LaunchedEffect(controls) { controls.hideAfterMillis?.let { delay(it); clock.longValue = SystemClock.uptimeMillis() } }
    // The lambda reads address.value when called, so it sends the text as it is at that moment.
    val go = { browserGo(holder, home, addressDirty, address, address.value) }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            NavigationBackButton(onBack)
            // Every keystroke also marks the address dirty, which stops the url effect from
            // replacing what the user is typing.
            OutlinedTextField(
                address.value,
                { writeText(address, it); writeAddressDirty(addressDirty, true) },
                Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("Адрес или поиск") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { go() }),
            )
            // The button's label is the number of open tabs.
            TextButton({ writeOpen(tabsOpen, true) }) { Text("${tabTitles.value.size}") }
            Box {
                TextButton({ writeOpen(menuOpen, true) }) { Text("⋮", fontSize = 20.sp) }
                SoftMenu(menuOpen.value, { writeOpen(menuOpen, false) }) {
                    // The plain items share one item shape; each click closes the menu first and
                    // then runs its action.
                    listOf<Pair<String, () -> Unit>>(
                        "Новая вкладка" to { browserNewTab(holder, activity, web, home, addressDirty, address, menuOpen) },
                        "В закладки" to { browserBookmarkPage(holder, url, bookmarks, title, dialog) },
                        "Видео на странице" to { setDialog(dialog, BrowserDialog.Media) },
                        "Загрузки" to { setDialog(dialog, BrowserDialog.Downloads) },
                        "Данные сайтов" to { setDialog(dialog, BrowserDialog.SitePrivacy) },
                        "Журнал" to { setDialog(dialog, BrowserDialog.Log) },
                        "Очистить всё" to { setDialog(dialog, BrowserDialog.Cleared(holder.clearAndReset(activity))) },
                    ).forEach { (label, action) ->
                        DropdownMenuItem({ Text(label) }, { writeOpen(menuOpen, false); action() })
                    }
                    // The ad-block item stays outside the list because its label depends on the
                    // current adblock state.
                    DropdownMenuItem({ AdblockToggleLabel(adblock)() }, {
                        writeOpen(menuOpen, false)
                        adblock.value = !adblock.value
                        app.settings.adBlock = adblock.value
                    })
                }
            }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        notice.value?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
        // A page modal found by the holder gets a bar with its kind; closing runs in a coroutine,
        // and a blank close label falls back to a default.
        modal.value?.let { m ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("На странице окно: ${m.kind}", Modifier.weight(1f))
                TextButton({ scope.launch { closeBrowserModal(holder) } }) { Text(m.closeLabel.ifBlank { "Закрыть" }) }
            }
        }
        // weight(1f) gives the page area all the height left under the address bar, progress bar,
        // notice and modal bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val w = web.value
            if (home.value || w == null) {
                val list = readBookmarks(bookmarks)
                LazyColumn(Modifier.fillMaxSize()) {
                    if (list.isEmpty()) item { Hint("Закладок пока нет") }
                    // BookmarkItemContent returns a function of the item scope and an index, which
                    // is called here for each row.
                    items(list.size) { i -> BookmarkItemContent(list, holder, dialog, home, addressDirty, address)(this, i) }
                }
            } else key(w) {
                // A View can have only one parent, and adding one that still has a parent throws,
                // so the WebView is detached from any earlier container first.
                AndroidView({ (w.parent as? ViewGroup)?.removeView(w); w }, Modifier.fillMaxSize())
            }
            // Drawn in the same Box after the page, so the controls float over it at the bottom
            // start; each handler also gets the time stamps it refreshes.
            BrowserNavigationControls(
                visible = controls.visible,
                backEnabled = canGoBack.value,
                forwardEnabled = canGoForward.value,
                stopEnabled = loading.value,
                onBack = { browserControlsBack(controlsShownAt, lastInteractionAt, holder, onBack, scope, customView, menuOpen, home, backInProgress, addressDirty, address) },
                onForward = { browserControlsForward(holder, controlsShownAt, lastInteractionAt, addressDirty, address) },
                onStop = { browserControlsStop(holder, controlsShownAt, lastInteractionAt) },
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
                onFocusChanged = { navFocused.value = it },
            )
            // Drawn last in the Box, the holder's custom view covers the page and the controls,
            // and its background hides the page under it.
            readView(customView)?.let { v -> key(v) { AndroidView({ v }, Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) } }
        }
    }

    if (tabsOpen.value) AlertDialog(
        onDismissRequest = { writeOpen(tabsOpen, false) },
        confirmButton = {
            TextButton({ browserNewTab(holder, activity, web, home, addressDirty, address, tabsOpen) }) { Text("Новая вкладка") }
        },
        title = { Text("Вкладки") },
        text = {
            val items = tabTitles.value
            LazyVerticalGrid(GridCells.Fixed(2), Modifier.heightIn(max = 440.dp)) {
                // TabGridItem returns a function of the grid item scope and an index; it gets the
                // tab state it changes and tabsOpen so it can close the dialog.
                items(items.size) { i -> TabGridItem(items, holder, activity, currentTab, web, home, addressDirty, address, tabsOpen)(this, i) }
            }
        },
    )
    // Only one of these dialogs shows at a time because a single state picks it; None and null
    // both show nothing.
    when (val d = dialog.value) {
        BrowserDialog.Downloads -> DownloadQueueDialog(app.downloads) { setDialog(dialog, null) }
        BrowserDialog.SitePrivacy -> SitePrivacyDialog(holder) { setDialog(dialog, null) }
        BrowserDialog.Media -> MediaDialog(app, holder, dialog, title.value.orEmpty())
        BrowserDialog.Log -> AlertDialog(
            onDismissRequest = { setDialog(dialog, null) },
            confirmButton = { TextButton({ setDialog(dialog, null) }) { Text("Закрыть") } },
            dismissButton = { ClearLogButton(holder)() },
            title = { Text("Журнал") },
            text = { LazyColumn(Modifier.heightIn(max = 440.dp)) { items(holder.log.value) { Text(it, fontSize = 12.sp) } } },
        )
        is BrowserDialog.Cleared -> AlertDialog(
            onDismissRequest = { setDialog(dialog, null) },
            confirmButton = { TextButton({ setDialog(dialog, null) }) { Text("OK") } },
            text = { Text(if (d.complete) "Данные браузера очищены" else "Часть данных браузера очистить не удалось") },
        )
        is BrowserDialog.Bookmark -> BookmarkDialog(d, { setDialog(dialog, null) }) { b, delete ->
            ctrl?.let { c -> scope.launch { if (delete) c.deleteBookmark(b.id) else c.saveBookmark(b) } }
            setDialog(dialog, null)
        }
        BrowserDialog.None, null -> Unit
    }
    // The certificate prompt has its own state, so it can appear over any other dialog; dismissing
    // it answers false just like the refuse button.
    readSslPrompt(ssl)?.let { p ->
        AlertDialog(
            onDismissRequest = { holder.answerSsl(false) },
            confirmButton = { TextButton({ holder.answerSsl(true) }) { Text("Открыть всё равно") } },
            dismissButton = { TextButton({ holder.answerSsl(false) }) { Text("Не открывать") } },
            title = { Text("Ненадёжный сертификат") },
            text = { Text("${p.host}: ${p.reason}") },
        )
    }
}

/** Edits a bookmark's title, tags and note; an existing one can also be deleted. */
@Composable
private fun BookmarkDialog(d: BrowserDialog.Bookmark, onDismiss: () -> Unit, onDone: (BookmarkEntity, Boolean) -> Unit) {
    // remember has no keys, so the fields are seeded once; an existing bookmark's title wins over
    // the page title.
    val name = remember { mutableStateOf(d.existing?.title ?: d.title) }
    val tags = remember { mutableStateOf(d.existing?.tags.orEmpty()) }
    val note = remember { mutableStateOf(d.existing?.note.orEmpty()) }
    // Rebuilt on every recomposition from the current fields; a new bookmark gets id 0 and an
    // addedAt of the current time, while an edit keeps both values from the existing one.
    val entity = BookmarkEntity(d.existing?.id ?: 0L, name.value, d.url, tags.value, note.value,
        d.existing?.addedAt ?: System.currentTimeMillis())
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDone(entity, false) }) { Text("Сохранить") } },
        dismissButton = { if (d.existing != null) TextButton({ onDone(entity, true) }) { Text("Удалить") } },
        title = { Text("Закладка") },
        text = {
            Column {
                Text(d.url, fontSize = 12.sp, maxLines = 2)
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(tags.value, { tags.value = it }, label = { Text("Теги") }, singleLine = true)
                OutlinedTextField(note.value, { note.value = it }, label = { Text("Заметка") })
            }
        },
    )
}

/** The media found on the page, best probe first; a master playlist offers its variants. */
@Composable
private fun MediaDialog(app: App, holder: BrowserHolder, dialog: MutableState<BrowserDialog?>, pageTitle: String) {
    val scope = rememberCoroutineScope()
    val candidates = holder.media.collectAsState()
    // Results are keyed by URL and stay while the dialog is shown, so a URL is probed once even as
    // the candidate list changes.
    val probes = remember { mutableStateMapOf<String, DownloadCenter.Probe>() }
    val candidate = remember { mutableStateOf<BrowserHolder.MediaCandidate?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val variants = remember { mutableStateOf(emptyList<HlsParser.Variant>()) }
    // Runs again for each new candidate list and probes only URLs not yet in the map, one after
    // another; a new list cancels the probes still running, but stored results are kept.
    LaunchedEffect(candidates.value) {
        candidates.value.filter { it.url !in probes }.forEach { c -> probeCandidate(c, app, holder).let { probes[it.first.url] = it.second } }
    }
    AlertDialog(
        onDismissRequest = { setDialog(dialog, null) },
        confirmButton = { TextButton({ setDialog(dialog, null) }) { Text("Закрыть") } },
        title = { Text("Видео на странице") },
        text = {
            LazyColumn(Modifier.heightIn(max = 440.dp)) {
                // The status line comes first; once a master playlist has produced variants, they
                // replace the candidate list.
                readStatus(status)?.let { item { Text(it) } }
                val found = readVariants(variants)
                if (found.isNotEmpty()) items(found) { v ->
                    TextButton({
                        // The variant download uses the context of the candidate whose playlist
                        // was read, stored by beginMediaDownload.
                        app.downloads.startHls(v.url, pageTitle, holder.mediaContext(readCandidate(candidate)))
                        setDialog(dialog, BrowserDialog.Downloads)
                    }) { VariantLabel(v)(this) }
                } else {
                    if (candidates.value.isEmpty()) item { Hint("На странице пока не найдено видео") }
                    // Candidates are reordered by their probe results on each recomposition, so
                    // rows move as probes finish.
                    items(candidates.value.sortedWith(ProbeScoreComparator(probes))) { c ->
                        val p = probes[c.url]
                        // Rows stop taking clicks while a playlist is being read, so a second read
                        // cannot start in parallel.
                        Column(Modifier.fillMaxWidth().clickable(enabled = !readBusy(busy)) {
                            beginMediaDownload(holder, app, scope, candidate, status, dialog, busy, pageTitle, variants, c)
                        }.padding(8.dp)) {
                            // The row name is the last path segment without its query, so a URL
                            // ending in /a/clip.m3u8?t=1 shows clip.m3u8; a URL ending in a slash
                            // shows in full.
                            Text(c.url.substringAfterLast('/').substringBefore('?').ifBlank { c.url }, fontWeight = FontWeight.SemiBold, maxLines = 2)
                            // Probe seconds become milliseconds for formatting, a height of zero
                            // or less is left out, missing parts are dropped by listOfNotNull, and
                            // the rest are joined with a middle dot.
                            Text(listOfNotNull(c.kind.name, c.how, p?.seconds?.let { LibraryLogic.formatDuration((it * 1000).toLong()) },
                                p?.bytes?.let { LibraryLogic.formatSize(it) }, p?.height?.takeIf { it > 0 }?.let { "${it}p" }, p?.error)
                                .joinToString(" · "), fontSize = 12.sp)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Adds one grid cell per title in the history list; tapping a cell switches to that tab, copies
 * its state into the given states and closes the sheet.
 */
private fun populateGridItems(history: androidx.compose.runtime.State<List<String>>, holder: BrowserHolder, activity: androidx.fragment.app.FragmentActivity, indexState: androidx.compose.runtime.State<Int>, titleState: androidx.compose.runtime.MutableState<String>, urlState: androidx.compose.runtime.MutableState<String>, backState: androidx.compose.runtime.MutableState<Boolean>, forwardState: androidx.compose.runtime.MutableState<Boolean>, sheetState: androidx.compose.runtime.MutableState<Boolean>, trailing: androidx.compose.foundation.lazy.grid.LazyGridScope) {
    val list = readHistory(history)

    // One cell per entry; the current one is shown in bold
    trailing.itemsIndexed(list) { index, title ->
        val selected = index == readIndex(indexState)
        Box(
            Modifier
                .padding(4.dp)
                .clickable {
                    // switchTo may return null; the browser states are then left unchanged, but
                    // the sheet still closes below.
                    val web = holder.switchTo(index, activity)
                    if (web != null) adoptWeb(holder, titleState, urlState, backState, forwardState, web)
                    writeOpen(sheetState, false)
                }
                .padding(8.dp),
        ) {
            Text(title, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 2)
        }
    }
}

/** Shows [web]'s page: the holder's title and address, and whether it can go back or forward. */
private fun adoptWeb(holder: BrowserHolder, titleState: androidx.compose.runtime.MutableState<String>, urlState: androidx.compose.runtime.MutableState<String>, backState: androidx.compose.runtime.MutableState<Boolean>, forwardState: androidx.compose.runtime.MutableState<Boolean>, web: WebView) {
    // A null title or url becomes an empty string; back and forward come straight from the
    // WebView, not from the holder.
    titleState.value = holder.title.value ?: ""
    urlState.value = holder.url.value ?: ""
    backState.value = web.canGoBack()
    forwardState.value = web.canGoForward()
}

private fun openNewTab(holder: BrowserHolder, activity: androidx.fragment.app.FragmentActivity, titleState: androidx.compose.runtime.MutableState<String>, urlState: androidx.compose.runtime.MutableState<String>, backState: androidx.compose.runtime.MutableState<Boolean>, forwardState: androidx.compose.runtime.MutableState<Boolean>, sheetState: androidx.compose.runtime.MutableState<Boolean>) {
    // A null result from newTab leaves the states unchanged, but the sheet still closes.
    val web = holder.newTab(activity)
    if (web != null) adoptWeb(holder, titleState, urlState, backState, forwardState, web)
    writeOpen(sheetState, false)
}

/**
 * These helpers only pass a State's value through; a read during composition still subscribes the
 * caller, just as a direct read would.
 */
private fun readVariants(state: androidx.compose.runtime.MutableState<List<HlsParser.Variant>>): List<HlsParser.Variant> = state.value

private fun readStatus(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCandidate(state: androidx.compose.runtime.MutableState<BrowserHolder.MediaCandidate?>): BrowserHolder.MediaCandidate? = state.value

/**
 * Chooses the download path by the candidate's kind; DASH only gets a message, a plain file starts
 * at once, and anything else is read as an HLS playlist.
 */
private fun beginMediaDownload(holder: BrowserHolder, app: App, scope: CoroutineScope, candidateState: androidx.compose.runtime.MutableState<BrowserHolder.MediaCandidate?>, statusState: androidx.compose.runtime.MutableState<String?>, dialogState: androidx.compose.runtime.MutableState<BrowserDialog?>, busyState: androidx.compose.runtime.MutableState<Boolean>, pageTitle: String, variantsState: androidx.compose.runtime.MutableState<List<HlsParser.Variant>>, c: BrowserHolder.MediaCandidate) {
    // The context is built once and used for the file request, the playlist fetch and a
    // single-playlist download.
    val ctx = holder.mediaContext(c)
    // Stored before the branch, so a variant picked later from the list downloads with this
    // candidate's context.
    writeCandidate(candidateState, c)
    when (c.kind) {
        // Only the status changes here: no download starts and busy stays as it was.
        MediaRules.Kind.DASH -> writeStatus(statusState, "Это видео в формате DASH, его скачивание пока не поддерживается. Пришли «Диагностику», добавлю.")
        MediaRules.Kind.FILE -> {
            // The request carries the candidate URL with the context's user agent, referer and
            // cookies; the dialog then moves to the download queue.
            app.downloads.start(DownloadRequest(c.url, ctx.userAgent, null, null, -1L, ctx.referer, ctx.cookies))
            setDialog(dialogState, BrowserDialog.Downloads)
        }
        // Anything else is treated as an HLS playlist that has to be read first
        else -> {
            // Busy is set before the coroutine starts, so the rows are disabled at once until the
            // playlist read ends.
            writeBusy(busyState, true)
            writeStatus(statusState, "Читаю плейлист…")
            scope.launch {
                try {
                    val text = app.downloads.fetchText(c.url, ctx)
                    // A single playlist is downloaded directly; a master playlist only fills the
                    // variant list for the user to choose from.
                    when (val parsed = HlsParser.parse(text, c.url)) {
                        is HlsParser.Parsed.Single -> {
                            app.downloads.startHls(c.url, pageTitle, ctx)
                            setDialog(dialogState, BrowserDialog.Downloads)
                        }
                        is HlsParser.Parsed.Master -> {
                            // Variants whose audio is separate are dropped; if none are left, the
                            // status says so, and otherwise the variants replace the candidate
                            // list and the status is cleared.
                            val videoOnly = parsed.variants.filterNot { it.separateAudio }
                            if (videoOnly.isEmpty()) writeStatus(statusState, "У этого потока звук идёт отдельно от картинки, такие потоки пока не поддерживаются.")
                            else {
                                writeVariants(variantsState, videoOnly)
                                writeStatus(statusState, null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from fetching or parsing becomes a status line with its
                    // message, and the dialog stays open.
                    writeStatus(statusState, "Не получилось: ${e.message}")
                }
                // Runs after both success and a caught failure, so the rows become clickable
                // again.
                writeBusy(busyState, false)
            }
        }
    }
}

private fun readTitle(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readHint(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readNotice(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readText(state: androidx.compose.runtime.State<String>): String = state.value

internal fun readPageUrl(state: androidx.compose.runtime.State<String?>): String? = state.value

internal fun readPageTitle(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun readCount(state: androidx.compose.runtime.State<Int>): Int = state.value

private fun isFlagSet(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun isEnabled(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readDuration(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readJobs(state: androidx.compose.runtime.State<List<DownloadJob>>): List<DownloadJob> = state.value

internal fun readBookmarks(state: androidx.compose.runtime.State<List<BookmarkEntity>>): List<BookmarkEntity> = state.value

internal fun writeText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

internal fun setDialog(state: androidx.compose.runtime.MutableState<BrowserDialog?>, value: BrowserDialog?) {
    state.value = value
}

private fun writeCaption(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}

private fun readUrls(state: androidx.compose.runtime.State<List<String>>): List<String> = state.value

private fun readCandidates(state: androidx.compose.runtime.State<List<BrowserHolder.MediaCandidate>>): List<BrowserHolder.MediaCandidate> = state.value

private fun readSslPrompt(state: androidx.compose.runtime.State<BrowserHolder.SslPrompt?>): BrowserHolder.SslPrompt? = state.value

private fun readModalInfo(state: androidx.compose.runtime.State<ModalRules.ModalInfo?>): ModalRules.ModalInfo? = state.value

internal fun writeWebView(state: androidx.compose.runtime.MutableState<WebView?>, value: WebView?) {
    state.value = value
}

private fun readHistory(state: androidx.compose.runtime.State<List<String>>): List<String> = state.value

private fun readIndex(state: androidx.compose.runtime.State<Int>): Int = state.value

private fun readWebView(state: androidx.compose.runtime.State<WebView?>): WebView? = state.value

internal fun readView(state: androidx.compose.runtime.State<View?>): View? = state.value

/**
 * longValue stores a primitive Long, so frequent time stamp updates do not box.
 */
internal fun writeShownAt(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Stored as a primitive Long, like the shown-at stamp, for the interaction time that the controls'
 * hide timing is measured from.
 */
internal fun writeInteractionAt(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * intValue keeps the count as a primitive Int, matching the long-valued setters above.
 */
private fun writeCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeVariants(state: androidx.compose.runtime.MutableState<List<HlsParser.Variant>>, value: List<HlsParser.Variant>) {
    state.value = value
}

private fun writeStatus(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeCandidate(state: androidx.compose.runtime.MutableState<BrowserHolder.MediaCandidate?>, value: BrowserHolder.MediaCandidate?) {
    state.value = value
}

private fun writeTitle(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeHint(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeNotice(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}
