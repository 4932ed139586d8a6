/*
 * Calls holder.refreshModal on the view once after each delay in turn, so each delay is counted
 * from the previous check, not from the start.
 */
package app.belnevex.vault.web

import android.webkit.WebView

import kotlinx.coroutines.delay

internal class ModalCheckLoop(private val delays: LongArray, private val holder: BrowserHolder, private val view: WebView) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        for (d in delays) {
            delay(d)
            holder.refreshModal(view)
        }
    }
}
