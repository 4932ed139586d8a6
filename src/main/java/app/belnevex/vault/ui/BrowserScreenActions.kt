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

internal fun writeAddressDirty(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readHome(state: MutableState<Boolean>): Boolean = state.value

private fun writeHome(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readBackInProgress(state: MutableState<Boolean>): Boolean = state.value

private fun writeBackInProgress(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readShownWeb(state: MutableState<WebView?>): WebView? = state.value

/**
 * Переключает экран на переданный WebView (или заново синхронизирует текущий при rewire)
 * и обновляет адресную строку по holder.
 */
internal fun browserAdoptWeb(
    holder: BrowserHolder,
    webState: MutableState<WebView?>,
    home: MutableState<Boolean>,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
    web: WebView,
    rewire: Boolean = false,
) {
    // Compared by identity. rewire forces a resync even when the same instance is already shown.
    if (web !== readShownWeb(webState) || rewire) {
        writeWebView(webState, web)
        writeHome(home, holder.currentIsBlank())
        writeAddressDirty(addressDirty, false)
        // A null holder URL becomes an empty string.
        writeText(address, holder.url.value ?: "")
    }
}

internal fun browserWakeOnResume(owner: LifecycleOwner, holder: BrowserHolder, effectScope: DisposableEffectScope): DisposableEffectResult {
    // Only ON_RESUME is handled. Other lifecycle events are ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            holder.wake()
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps the lifecycle from calling into a holder the screen
    // no longer shows.
    return effectScope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/** Записывает текущее время в обе отметки показа контролов. */
internal fun browserRevealControls(controlsShownAtState: MutableLongState, lastInteractionAtState: MutableLongState) {
    // uptimeMillis is monotonic and stops during deep sleep. Both stamps get the same value, so
    // elapsed checks against either start from zero.
    val now = SystemClock.uptimeMillis()
    writeShownAt(controlsShownAtState, now)
    writeInteractionAt(lastInteractionAtState, now)
}

internal fun browserGo(
    holder: BrowserHolder,
    home: MutableState<Boolean>,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
    input: String,
) {
    // normalizeInput returns null for input it rejects. The user then gets a notice and nothing is
    // loaded.
    val url = UrlRules.normalizeInput(input)
    if (url == null) {
        holder.notice.value = "Нужен адрес сайта (https://...) или слова для поиска"
    } else if (holder.loadUrl(url)) {
        writeHome(home, false)
        writeAddressDirty(addressDirty, false)
        writeText(address, url)
    }
}

private fun browserRequestBack(
    holder: BrowserHolder,
    onBack: () -> Unit,
    scope: CoroutineScope,
    customView: State<View?>,
    menuOpen: MutableState<Boolean>,
    home: MutableState<Boolean>,
    backInProgress: MutableState<Boolean>,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
) {
    // Order matters: custom view, then the open menu, then the home page, then escapeStuck,
    // then history. Each earlier case ends the press.
    if (readView(customView) != null) {
        // Фулскрин встроенного видео: back убирает его первым.
        holder.hideCustom()
        return
    }
    // While the menu is open, back only closes it and goes no further.
    if (readMenuOpen(menuOpen)) {
        writeOpen(menuOpen, false)
        return
    }
    if (readHome(home)) {
        onBack()
        return
    }
    if (holder.escapeStuck()) return
    // Пока предыдущий back не завершился, новый не запускаем.
    if (readBackInProgress(backInProgress)) return
    // Set before launch, so a second press arriving while the coroutine runs is dropped by the
    // check above.
    writeBackInProgress(backInProgress, true)
    val startWeb = holder.currentWeb()
    val page = startWeb?.let { web -> BrowserPageToken(web, web.url) }
    scope.launch {
        try {
            // The page is pinned before launching: if there was no WebView, or the view or its URL
            // changed before the coroutine ran, the press is dropped.
            if (page == null || !page.isCurrent(holder.currentWeb()) { it.url }) return@launch
            // closeBrowserModal gets at most 2500 ms. A timeout gives null, which counts as not
            // closed, so the press falls through to history navigation.
            val closed = withTimeoutOrNull(2500L) { closeBrowserModal(holder) } == true
            // Пока ждали, страница могла смениться — тогда ничего не делаем.
            if (!page.isCurrent(holder.currentWeb()) { it.url } || closed) return@launch
            // With no history left, the press shows the home page instead and still counts as
            // handled, so the address fields are resynced.
            val went = if (page.view.canGoBack()) holder.goBack() else run {
                writeHome(home, true)
                true
            }
            if (went) {
                writeAddressDirty(addressDirty, false)
                writeText(address, holder.url.value ?: "")
            }
        } finally {
            writeBackInProgress(backInProgress, false)
        }
    }
}

internal fun browserBack(
    holder: BrowserHolder,
    onBack: () -> Unit,
    scope: CoroutineScope,
    customView: State<View?>,
    menuOpen: MutableState<Boolean>,
    home: MutableState<Boolean>,
    backInProgress: MutableState<Boolean>,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
) {
    browserRequestBack(
        holder,
        onBack,
        scope,
        customView,
        menuOpen,
        home,
        backInProgress,
        addressDirty,
        address,
    )
}

internal fun browserNewTab(
    holder: BrowserHolder,
    activity: FragmentActivity,
    webState: MutableState<WebView?>,
    home: MutableState<Boolean>,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
    openedFrom: MutableState<Boolean>,
) {
    // newTab can return null. In that case the menu or tab list it was asked from stays open and
    // the shown WebView is unchanged.
    val fresh = holder.newTab(activity)
    if (fresh != null) {
        browserAdoptWeb(holder, webState, home, addressDirty, address, fresh)
        writeOpen(openedFrom, false)
    }
}

internal fun browserBookmarkPage(
    holder: BrowserHolder,
    url: State<String?>,
    bookmarks: State<List<BookmarkEntity>>,
    title: State<String?>,
    dialog: MutableState<BrowserDialog?>,
) {
    val u = readPageUrl(url)
    // Without a URL no dialog opens. The user gets a notice instead.
    if (u != null) {
        // Matching is exact string equality, and the first match wins when duplicates exist.
        val existing = readBookmarks(bookmarks).firstOrNull { it.url == u }
        val curTitle = readPageTitle(title).orEmpty()
        setDialog(dialog, BrowserDialog.Bookmark(existing, u, curTitle))
    } else {
        holder.notice.value = "Сначала открой страницу"
    }
}

internal fun browserControlsBack(
    controlsShownAt: MutableLongState,
    lastInteractionAt: MutableLongState,
    holder: BrowserHolder,
    onBack: () -> Unit,
    scope: CoroutineScope,
    customView: State<View?>,
    menuOpen: MutableState<Boolean>,
    home: MutableState<Boolean>,
    backInProgress: MutableState<Boolean>,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
) {
    browserRevealControls(controlsShownAt, lastInteractionAt)
    browserRequestBack(
        holder,
        onBack,
        scope,
        customView,
        menuOpen,
        home,
        backInProgress,
        addressDirty,
        address,
    )
}

internal fun browserControlsForward(
    holder: BrowserHolder,
    controlsShownAt: MutableLongState,
    lastInteractionAt: MutableLongState,
    addressDirty: MutableState<Boolean>,
    address: MutableState<String>,
) {
    browserRevealControls(controlsShownAt, lastInteractionAt)
    // The address state is updated only when goForward reports it moved.
    if (holder.goForward()) {
        writeAddressDirty(addressDirty, false)
        writeText(address, holder.url.value ?: "")
    }
}

internal fun browserControlsStop(
    holder: BrowserHolder,
    controlsShownAt: MutableLongState,
    lastInteractionAt: MutableLongState,
) {
    // Controls are revealed before stopping, so the stop press also counts as an interaction.
    browserRevealControls(controlsShownAt, lastInteractionAt)
    holder.stop()
}
