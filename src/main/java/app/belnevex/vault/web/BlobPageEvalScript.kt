/*
 * Runs a script in a blob page's WebView and suspends until the result callback resumes the
 * coroutine.
 */
package app.belnevex.vault.web

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

internal class BlobPageEvalScript(private val page: BrowserHolder.BlobPage, private val js: String) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope): String = suspendCancellableCoroutine { cont ->
        try {
            page.page.evaluateJavascript(js, BlobPageEvalCallback(cont))
        } catch (_: Throwable) {
            // If evaluateJavascript throws, the caller gets an empty string instead of the error.
            if (cont.isActive) cont.resume("")
        }
    }
}
