package app.belnevex.vault.ui

import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.belnevex.vault.App
import app.belnevex.vault.db.BookmarkEntity
import app.belnevex.vault.download.DownloadJob
import app.belnevex.vault.download.DownloadRequest
import app.belnevex.vault.download.HlsParser
import app.belnevex.vault.web.BrowserHolder
import app.belnevex.vault.web.MediaRules
import app.belnevex.vault.web.ModalRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                    BrowserScreen_lambda_26(sheetState, false)
                }
                .padding(8.dp),
        ) {
            // Long titles are cut to two lines to keep the grid cells even.
            Text(title, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 2)
        }
    }
}

/** Shows [web]'s page: the holder's title and address, and whether it can go back or forward. */
private fun adoptWeb(holder: BrowserHolder, titleState: androidx.compose.runtime.MutableState<String>, urlState: androidx.compose.runtime.MutableState<String>, backState: androidx.compose.runtime.MutableState<Boolean>, forwardState: androidx.compose.runtime.MutableState<Boolean>, web: WebView) {
    titleState.value = holder.title.value ?: ""
    urlState.value = holder.url.value ?: ""
    backState.value = web.canGoBack()
    forwardState.value = web.canGoForward()
}

private fun openNewTab(holder: BrowserHolder, activity: androidx.fragment.app.FragmentActivity, titleState: androidx.compose.runtime.MutableState<String>, urlState: androidx.compose.runtime.MutableState<String>, backState: androidx.compose.runtime.MutableState<Boolean>, forwardState: androidx.compose.runtime.MutableState<Boolean>, sheetState: androidx.compose.runtime.MutableState<Boolean>) {
    // As with selecting a tab, a null result leaves the title, URL and navigation flags untouched
    // while the sheet still closes.
    val web = holder.newTab(activity)
    if (web != null) adoptWeb(holder, titleState, urlState, backState, forwardState, web)
    BrowserScreen_lambda_26(sheetState, false)
}

private fun readVariants(state: androidx.compose.runtime.MutableState<List<HlsParser.Variant>>): List<HlsParser.Variant> = state.value

private fun readStatus(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCandidate(state: androidx.compose.runtime.MutableState<BrowserHolder.MediaCandidate?>): BrowserHolder.MediaCandidate? = state.value

private fun beginMediaDownload(holder: BrowserHolder, app: App, scope: CoroutineScope, candidateState: androidx.compose.runtime.MutableState<BrowserHolder.MediaCandidate?>, statusState: androidx.compose.runtime.MutableState<String?>, dialogState: androidx.compose.runtime.MutableState<BDlg?>, busyState: androidx.compose.runtime.MutableState<Boolean>, pageTitle: String, variantsState: androidx.compose.runtime.MutableState<List<HlsParser.Variant>>, c: BrowserHolder.MediaCandidate) {
    // The context supplies the user agent, referer and cookies passed to every download and fetch
    // below.
    val ctx = holder.mediaContext(c)
    // The candidate is recorded before branching, so it stays set even for DASH, where nothing is
    // downloaded and only a status message is shown.
    writeCandidate(candidateState, c)
    when (c.kind) {
        MediaRules.Kind.DASH -> writeStatus(statusState, "Это видео в формате DASH, его скачивание пока не поддерживается. Пришли «Диагностику», добавлю.")
        MediaRules.Kind.FILE -> {
            // Plain files skip any playlist step and start at once with the page's user agent,
            // referer and cookies, then switch to the downloads dialog.
            app.downloads.start(DownloadRequest(c.url, ctx.userAgent, null, null, -1L, ctx.referer, ctx.cookies))
            setDialog(dialogState, BDlg.Downloads)
        }
        // Anything else is treated as an HLS playlist that has to be read first
        else -> {
            // The busy flag and the progress status are set before the coroutine starts, so the UI
            // shows the wait while the playlist is fetched.
            writeBusy(busyState, true)
            writeStatus(statusState, "Читаю плейлист…")
            scope.launch {
                try {
                    val text = app.downloads.fetchText(c.url, ctx)
                    // A media playlist starts an HLS download at once; a master playlist only
                    // fills the variant list so one can be chosen later.
                    when (val parsed = HlsParser.parse(text, c.url)) {
                        is HlsParser.Parsed.Single -> {
                            app.downloads.startHls(c.url, pageTitle, ctx)
                            setDialog(dialogState, BDlg.Downloads)
                        }
                        is HlsParser.Parsed.Master -> {
                            // Only variants whose audio is muxed into the video stream are
                            // offered; if every variant has separate audio, a status message is
                            // shown and the variant list is left as it was.
                            val videoOnly = parsed.variants.filterNot { it.separateAudio }
                            if (videoOnly.isEmpty()) writeStatus(statusState, "У этого потока звук идёт отдельно от картинки, такие потоки пока не поддерживаются.")
                            else {
                                writeVariants(variantsState, videoOnly)
                                // Clearing the status removes the progress text once the variants
                                // are ready.
                                writeStatus(statusState, null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the fetch or the parse ends up here, and its message is
                    // shown as the status.
                    writeStatus(statusState, "Не получилось: ${e.message}")
                }
                // Runs after both the success path and the catch, so the busy flag is cleared
                // whether the playlist read succeeded, failed to parse or threw.
                writeBusy(busyState, false)
            }
        }
    }
}

private fun readTitle(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readHint(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readNotice(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun readText(state: androidx.compose.runtime.State<String>): String = state.value

internal fun readCaption(state: androidx.compose.runtime.State<String?>): String? = state.value

internal fun readLabel(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun readCount(state: androidx.compose.runtime.State<Int>): Int = state.value

private fun isFlagSet(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun isEnabled(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readDuration(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readJobs(state: androidx.compose.runtime.State<List<DownloadJob>>): List<DownloadJob> = state.value

internal fun readBookmarks(state: androidx.compose.runtime.State<List<BookmarkEntity>>): List<BookmarkEntity> = state.value

internal fun writeText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

internal fun setDialog(state: androidx.compose.runtime.MutableState<BDlg?>, value: BDlg?) {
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
 * longValue stores a primitive Long, so frequent duration updates do not box.
 */
internal fun writeDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun writeElapsed(state: MutableLongState, value: Long) {
    state.longValue = value
}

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
