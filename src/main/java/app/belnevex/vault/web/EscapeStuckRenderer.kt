package app.belnevex.vault.web

import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewRenderProcess

import kotlinx.coroutines.delay

internal class EscapeStuckRenderer(private val renderer: WebViewRenderProcess?, private val holder: BrowserHolder, private val view: WebView) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        // Give the renderer three seconds to recover before killing it.
        delay(3000L)
        // Kill the renderer only if it is still the stuck one and still belongs to the current view.
        if (renderer != null && holder.stuckRenderer == renderer && holder.web == view &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            // terminate() needs API 29; any failure from it is ignored.
            runCatching { renderer?.terminate() }
        }
    }
}
