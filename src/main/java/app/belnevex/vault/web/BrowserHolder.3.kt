package app.belnevex.vault.web

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.crypto.EncryptingOutputStream
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BrowserHolder(
    private val app: App) {

    val notice = MutableStateFlow("")

    val url = MutableStateFlow("")
    val title = MutableStateFlow("")
    private val canGoBack = MutableStateFlow(false)
    private val canGoForward = MutableStateFlow(false)
    private val isLoading = MutableStateFlow(false)
    private val sitePrivacyMessage = MutableStateFlow("")

    private fun blockedSiteResponse(request: WebResourceRequest): WebResourceResponse? {
        // A null return lets WebView load the request normally.
        val reason = blockedSiteReason(request.url.toString()) ?: return null
        // Only a blocked main-frame load shows the reason. Blocked subresources fail quietly with
        // a 403.
        if (request.isForMainFrame) {
            notice.value = reason
            sitePrivacyMessage.value = reason
        }
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Forbidden",
            emptyMap(),
            reason.byteInputStream())
    }

    private fun navigationAllowed(url: String?): Boolean {
        supportsSiteCleanup()
        val reason = blockedSiteReason(url) ?: return true
        notice.value = reason
        return false
    }

    private fun loadPending(tab: Tab) {
        val pending = tab.pendingUrl ?: return
        if (!navigationAllowed(pending)) return
        // The pending URL is cleared only once the load is allowed, so a blocked URL stays
        // pending.
        tab.pendingUrl = null
        tab.w.loadUrl(pending)
    }

    private fun loadCurrentPending() {
        tabs.getOrNull(cur)?.let(::loadPending)
    }

    fun loadUrl(u: String): Boolean {
        val w = web ?: return false
        if (!navigationAllowed(u)) return false
        userInteracted()
        return runCatching { w.loadUrl(u); true }.getOrElse {
            notice.value = "Не удалось открыть страницу. Повтори ещё раз"
            false
        }
    }

    fun reload(): Boolean {
        val w = web ?: return false
        if (!navigationAllowed(w.url)) return false
        userInteracted()
        return runCatching { w.reload(); true }.getOrElse {
            notice.value = "Не удалось обновить страницу"
            false
        }
    }

    private fun goHistory(delta: Int): Boolean {
        val w = web ?: return false
        val history = runCatching { w.copyBackForwardList() }.getOrNull() ?: return false
        val index = history.currentIndex + delta
        if (index < 0 || index >= history.size) return false
        val target = history.getItemAtIndex(index)?.url ?: return false
        // The target history entry is checked before moving, so back and forward cannot reach a
        // blocked site.
        if (!navigationAllowed(target)) return false
        userInteracted()
        return runCatching { w.goBackOrForward(delta); true }.getOrElse {
            notice.value = "Не удалось перейти на страницу"
            false
        }
    }

    fun goBack(): Boolean = goHistory(-1)
    fun goForward(): Boolean = goHistory(1)

    fun stop() {
        val tab = tabs.getOrNull(cur) ?: return
        userInteracted()
        runCatching { tab.w.stopLoading() }.onFailure {
            notice.value = "Не удалось остановить загрузку страницы"
        }
        // Loading state is reset even if stopLoading throws.
        tab.loading = false
        isLoading.value = false
        canGoBack.value = runCatching { tab.w.canGoBack() }.getOrDefault(false)
        canGoForward.value = runCatching { tab.w.canGoForward() }.getOrDefault(false)
    }

    private class SavedTab(
        val url: String,
        val title: String?)

    /** Открытые вкладки браузера. */
    private val tabs = ArrayList<Tab>()
    private var cur = 0

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val snapshotWrites = BrowserSnapshotWrites(ioScope)

    private var saved: List<SavedTab> = emptyList()
    private var savedCur = 0

    private fun saveTabs() {
        val copy = snapshot() ?: return
        val snapshotTabs = copy.first
        val snapshotCurrent = copy.second
        // The in-memory copy is updated even when saving tabs is turned off. Only the file write
        // depends on the setting.
        saved = snapshotTabs
        // Clamped the same way as on load. An empty list gives 0.
        savedCur = if (snapshotTabs.isNotEmpty()) snapshotCurrent.coerceIn(0, snapshotTabs.size - 1) else 0
        if (!app.settings.saveTabs) return
        runCatching {
            val key = app.session.copyDek()
            try {
                writeSnapshot(snapshotTabs, savedCur, key, snapshotWrites.next())
            } finally {
                key.fill(0)
            }
        }
    }

    private val tabsFile: File
        get() = File(app.filesDir, "tabs.bin")

    /** Шифрует срез во временный файл и затем переименовывает его в tabs.bin. */
    private fun writeSnapshot(snapshotTabs: List<SavedTab>, current: Int, key: ByteArray, revision: Long) {
        snapshotWrites.write(revision) {
            runCatching {
                // An empty snapshot removes tabs.bin instead of writing a file with a count of
                // zero, which loadSnapshot would ignore anyway.
                if (snapshotTabs.isEmpty()) {
                    tabsFile.delete()
                    return@runCatching
                }
                val bytes = ByteArrayOutputStream()
                // Layout: int count, int current index, then a URL and a title per tab. A null
                // title is written as "" and read back as null.
                DataOutputStream(bytes).use { out ->
                    out.writeInt(snapshotTabs.size)
                    out.writeInt(current)
                    for (tab in snapshotTabs) {
                        // writeUTF throws on strings longer than 65535 encoded bytes. runCatching
                        // swallows that, so nothing is written.
                        out.writeUTF(tab.url)
                        out.writeUTF(tab.title ?: "")
                    }
                }
                val tmp = File(app.filesDir, "tabs.tmp")
                tmp.delete()
                EncryptingOutputStream(tmp, key).use { out -> out.write(bytes.toByteArray()) }
                // On some filesystems renameTo fails when the target already exists, so the old
                // tabs.bin is deleted and the rename is tried once more.
                if (!tmp.renameTo(tabsFile)) {
                    tabsFile.delete()
                    tmp.renameTo(tabsFile)
                }
            }
        }
    }

    private fun snapshot(): Pair<List<SavedTab>, Int>? {
        val copy = browserTabSnapshot(tabs, cur) { tab -> tab.url ?: tab.pendingUrl } ?: return null
        return Pair(copy.tabs.map { tab -> SavedTab(tab.url ?: tab.pendingUrl!!, tab.title) }, copy.current)
    }

    /** Асинхронно сохраняет срез вкладок. */
    private fun persistAsync() {
        if (!app.settings.saveTabs) return
        // Skips writing while the session is locked, because copyDek is needed for encryption.
        if (app.session.unlocked.value != true) return
        val copy = snapshot() ?: return
        val snapshotTabs = copy.first
        val snapshotCurrent = copy.second
        if (snapshotTabs.isEmpty()) {
            snapshotWrites.clear {
                runCatching { tabsFile.delete() }
            }
            return
        }
        val keyCopy = runCatching { app.session.copyDek() }.getOrNull() ?: return
        // The revision is taken here, before launch, so it follows call order, not the order the
        // IO coroutines run in.
        val snapshotRevision = snapshotWrites.next()
        ioScope.launch {
            try {
                writeSnapshot(snapshotTabs, snapshotCurrent, keyCopy, snapshotRevision)
            } finally {
                // The coroutine owns this key copy and zeroes it once the write returns or throws.
                keyCopy.fill(0)
            }
        }
    }

    private fun loadSnapshot() {
        if (!app.settings.saveTabs || !tabsFile.exists()) {
            return
        }
        runCatching {
            val key = app.session.copyDek()
            try {
                EncryptedFileReader(tabsFile, key).use { reader ->
                    DataInputStream(BufferedInputStream(EncryptedInputStream(reader))).use { input ->
                        val count = input.readInt()
                        val loadedCurrent = input.readInt()
                        // Counts outside 1..64 are ignored, and saved keeps its previous value.
                        // Any read or decrypt failure is swallowed the same way.
                        if (count in 1..64) {
                            val loadedTabs = ArrayList<SavedTab>()
                            for (i in 0 until count) {
                                val tabUrl = input.readUTF()
                                val tabTitle = input.readUTF()
                                loadedTabs.add(SavedTab(tabUrl!!, tabTitle.ifBlank { null }))
                            }
                            saved = loadedTabs
                            // The stored index is clamped: with 3 tabs, a stored 5 becomes 2.
                            savedCur = loadedCurrent.coerceIn(0, loadedTabs.size - 1)
                        }
                    }
                }
            } finally {
                key.fill(0)
            }
        }
    }

    companion object
}
