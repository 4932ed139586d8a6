/*
 * Evaluates a script in the given WebView and suspends until EvalOnCallback delivers the decoded
 * result.
 */
package app.belnevex.vault.web

import android.webkit.WebView

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

internal class EvalOnScript(private val view: WebView, private val js: String) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope): String = suspendCancellableCoroutine { cont ->
        try {
            view.evaluateJavascript(js, EvalOnCallback(cont))
        } catch (_: Throwable) {
            // A throwing evaluateJavascript yields an empty string instead of the error.
            if (cont.isActive) cont.resume("")
        }
    }
}
