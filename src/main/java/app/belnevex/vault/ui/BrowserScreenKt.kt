package app.belnevex.vault.ui

import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.belnevex.vault.db.BookmarkEntity
import app.belnevex.vault.web.BrowserHolder
import app.belnevex.vault.web.BrowserPageToken
import app.belnevex.vault.web.UrlRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private fun BrowserScreen_lambda_10(state: MutableState<String>): String = state.value

private fun BrowserScreen_lambda_13(state: MutableState<Boolean>): Boolean = state.value

internal fun BrowserScreen_lambda_14(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun BrowserScreen_lambda_16(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_17(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_19(state: MutableState<BDlg?>): BDlg? = state.value

private fun BrowserScreen_lambda_22(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_23(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_25(state: MutableState<Boolean>): Boolean = state.value

internal fun BrowserScreen_lambda_26(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_28(state: MutableState<String>): String = state.value

internal fun BrowserScreen_lambda_31(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_32(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun BrowserScreen_lambda_34(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_35(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun BrowserScreen_lambda_37(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_38(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun BrowserScreen_lambda_40(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_41(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun BrowserScreen_lambda_43(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_44(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_50(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_51(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_53(state: MutableState<WebView?>): WebView? = state.value

/**
 * Переключает экран на переданный WebView (или заново синхронизирует текущий при rewire)
 * и обновляет адресную строку по holder.
 */
internal fun BrowserScreen_adoptWeb(
    holder: BrowserHolder,
    webState: MutableState<WebView?>,
    urlIsBlankState: MutableState<Boolean>,
    urlSeed: MutableState<Boolean>,
    currentUrlSeed: MutableState<String>,
    web: WebView,
    rewire: Boolean = false,
) {
    // Compared by identity. rewire forces a resync even when the same instance is already shown.
    if (web !== BrowserScreen_lambda_53(webState) || rewire) {
        writeWebView(webState, web)
        BrowserScreen_lambda_17(urlIsBlankState, holder.currentIsBlank())
        BrowserScreen_lambda_14(urlSeed, false)
        // A null holder URL becomes an empty string.
        writeText(currentUrlSeed, holder.url.value ?: "")
    }
}

internal fun BrowserScreen_lambda_58_lambda_57(owner: LifecycleOwner, holder: BrowserHolder, `$this$DisposableEffect`: DisposableEffectScope): DisposableEffectResult {
    // Only ON_RESUME is handled. Other lifecycle events are ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            holder.wake()
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps the lifecycle from calling into a holder the screen
    // no longer shows.
    return `$this$DisposableEffect`.onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun BrowserScreen_lambda_64(state: MutableLongState): Long = state.longValue

private fun BrowserScreen_lambda_67(state: MutableLongState): Long = state.longValue

private fun BrowserScreen_lambda_70(state: MutableState<Boolean>): Boolean = state.value

internal fun BrowserScreen_lambda_71(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_73(state: MutableState<Boolean>): Boolean = state.value

private fun BrowserScreen_lambda_74(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun BrowserScreen_lambda_76(state: MutableIntState): Int = state.intValue

/** Записывает текущее время в обе отметки показа контролов. */
internal fun BrowserScreen_revealControls(controlsShownAtState: MutableLongState, lastInteractionAtState: MutableLongState) {
    // uptimeMillis is monotonic and stops during deep sleep. Both stamps get the same value, so
    // elapsed checks against either start from zero.
    val now = SystemClock.uptimeMillis()
    writeDuration(controlsShownAtState, now)
    writeElapsed(lastInteractionAtState, now)
}

internal fun BrowserScreen_go(
    holder: BrowserHolder,
    urlIsBlankState: MutableState<Boolean>,
    urlSeed: MutableState<Boolean>,
    currentUrlSeed: MutableState<String>,
    input: String,
) {
    // normalizeInput returns null for input it rejects. The user then gets a notice and nothing is
    // loaded.
    val url = UrlRules.normalizeInput(input)
    if (url == null) {
        holder.notice.value = "Нужен адрес сайта (https://...) или слова для поиска"
    } else if (holder.loadUrl(url)) {
        BrowserScreen_lambda_17(urlIsBlankState, false)
        BrowserScreen_lambda_14(urlSeed, false)
        writeText(currentUrlSeed, url)
    }
}

private fun BrowserScreen_requestBack(
    holder: BrowserHolder,
    onOpenMessages: () -> Unit,
    scope: CoroutineScope,
    customView: State<View?>,
    loadingState: MutableState<Boolean>,
    projectBlankState: MutableState<Boolean>,
    backInProgress: MutableState<Boolean>,
    urlIsBlank: MutableState<Boolean>,
    currentUrl: MutableState<String>,
) {
    // Order matters: custom view, then the loading flag, then the blank state, then escapeStuck,
    // then history. Each earlier case ends the press.
    if (readView(customView) != null) {
        // Фулскрин встроенного видео: back убирает его первым.
        holder.hideCustom()
        return
    }
    // While loading, back only clears the flag and goes no further.
    if (BrowserScreen_lambda_25(loadingState)) {
        BrowserScreen_lambda_26(loadingState, false)
        return
    }
    if (BrowserScreen_lambda_16(projectBlankState)) {
        onOpenMessages()
        return
    }
    if (holder.escapeStuck()) return
    // Пока предыдущий back не завершился, новый не запускаем.
    if (BrowserScreen_lambda_50(backInProgress)) return
    // Set before launch, so a second press arriving while the coroutine runs is dropped by the
    // check above.
    BrowserScreen_lambda_51(backInProgress, true)
    val startWeb = holder.currentWeb()
    val page = startWeb?.let { web -> BrowserPageToken(web, web.url) }
    scope.launch {
        try {
            // The page is pinned before launching: if there was no WebView, or the view or its URL
            // changed before the coroutine ran, the press is dropped.
            if (page == null || !page.isCurrent(holder.currentWeb()) { it.url }) return@launch
            // closeTopLayer gets at most 2500 ms. A timeout gives null, which counts as not
            // closed, so the press falls through to history navigation.
            val closed = withTimeoutOrNull(2500L) { closeBrowserModal(holder) } == true
            // Пока ждали, страница могла смениться — тогда ничего не делаем.
            if (!page.isCurrent(holder.currentWeb()) { it.url } || closed) return@launch
            // With no history left, the press marks the blank state instead and still counts as
            // handled, so the address fields are resynced.
            val went = if (page.view.canGoBack()) holder.goBack() else run {
                BrowserScreen_lambda_17(projectBlankState, true)
                true
            }
            if (went) {
                BrowserScreen_lambda_14(urlIsBlank, false)
                writeText(currentUrl, holder.url.value ?: "")
            }
        } finally {
            BrowserScreen_lambda_51(backInProgress, false)
        }
    }
}

internal fun BrowserScreen_lambda_97_lambda_96(
    `$holder`: BrowserHolder,
    `$onOpenMessages`: () -> Unit,
    `$scope`: CoroutineScope,
    `$customView`: State<View?>,
    `$loading`: MutableState<Boolean>,
    `$pageHasVideo`: MutableState<Boolean>,
    `$backInProgress`: MutableState<Boolean>,
    `$urlIsBlankState`: MutableState<Boolean>,
    `$urlSeed`: MutableState<String>,
): Unit {
    BrowserScreen_requestBack(
        `$holder`,
        `$onOpenMessages`,
        `$scope`,
        `$customView`,
        `$loading`,
        `$pageHasVideo`,
        `$backInProgress`,
        `$urlIsBlankState`,
        `$urlSeed`,
    )
    return Unit
}

internal fun BrowserScreen_lambda_179_lambda_128_lambda_114_lambda_113(
    `$holder`: BrowserHolder,
    `$activity`: FragmentActivity,
    `$webState`: MutableState<WebView?>,
    `$urlIsBlankState`: MutableState<Boolean>,
    `$urlSeed`: MutableState<Boolean>,
    `$currentUrlSeed`: MutableState<String>,
    `$overflowOpen`: MutableState<Boolean>,
): Unit {
    // newTab can return null. In that case the overflow menu stays open and the shown WebView is
    // unchanged.
    val fresh = `$holder`.newTab(`$activity`)
    if (fresh != null) {
        BrowserScreen_adoptWeb(`$holder`, `$webState`, `$urlIsBlankState`, `$urlSeed`, `$currentUrlSeed`, fresh)
        BrowserScreen_lambda_26(`$overflowOpen`, false)
    }
    return Unit
}

internal fun BrowserScreen_lambda_179_lambda_128_lambda_122_lambda_121(
    `$holder`: BrowserHolder,
    `$pageHasVideo`: State<String?>,
    `$bookmarks`: State<List<BookmarkEntity>>,
    `$currentUrl`: State<String?>,
    `$dialog`: MutableState<BDlg?>,
): Unit {
    val u = readCaption(`$pageHasVideo`)
    // Without a URL no dialog opens. The user gets a notice instead.
    if (u != null) {
        // Matching is exact string equality, and the first match wins when duplicates exist.
        val existing = readBookmarks(`$bookmarks`).firstOrNull { it.url == u }
        val curTitle = readLabel(`$currentUrl`).orEmpty()
        setDialog(`$dialog`, BDlg.Bookmark(existing, u, curTitle))
    } else {
        `$holder`.notice.value = "Сначала открой страницу"
    }
    return Unit
}

internal fun BrowserScreen_lambda_179_lambda_178_lambda_144_lambda_143(
    `$controlsShownAt`: MutableLongState,
    `$lastInteractionAt`: MutableLongState,
    `$holder`: BrowserHolder,
    `$onOpenMessages`: () -> Unit,
    `$scope`: CoroutineScope,
    `$customView`: State<View?>,
    `$loading`: MutableState<Boolean>,
    `$pageHasVideo`: MutableState<Boolean>,
    `$backInProgress`: MutableState<Boolean>,
    `$urlIsBlankState`: MutableState<Boolean>,
    `$urlSeed`: MutableState<String>,
): Unit {
    BrowserScreen_revealControls(`$controlsShownAt`, `$lastInteractionAt`)
    BrowserScreen_requestBack(
        `$holder`,
        `$onOpenMessages`,
        `$scope`,
        `$customView`,
        `$loading`,
        `$pageHasVideo`,
        `$backInProgress`,
        `$urlIsBlankState`,
        `$urlSeed`,
    )
    return Unit
}

internal fun BrowserScreen_lambda_179_lambda_178_lambda_146_lambda_145(
    `$holder`: BrowserHolder,
    `$controlsShownAt`: MutableLongState,
    `$lastInteractionAt`: MutableLongState,
    `$projectBlankState`: MutableState<Boolean>,
    `$urlIsBlankState`: MutableState<String>,
): Unit {
    BrowserScreen_revealControls(`$controlsShownAt`, `$lastInteractionAt`)
    // The address state is updated only when goForward reports it moved.
    if (`$holder`.goForward()) {
        BrowserScreen_lambda_14(`$projectBlankState`, false)
        writeText(`$urlIsBlankState`, `$holder`.url.value ?: "")
    }
    return Unit
}

internal fun BrowserScreen_lambda_179_lambda_178_lambda_148_lambda_147(
    `$holder`: BrowserHolder,
    `$controlsShownAt`: MutableLongState,
    `$lastInteractionAt`: MutableLongState,
): Unit {
    // Controls are revealed before stopping, so the stop press also counts as an interaction.
    BrowserScreen_revealControls(`$controlsShownAt`, `$lastInteractionAt`)
    `$holder`.stop()
    return Unit
}
