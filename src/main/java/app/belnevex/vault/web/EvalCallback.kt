/*
 * Turns the WebView's JSON-quoted script result into a plain string and resumes the waiting
 * coroutine with it.
 */
package app.belnevex.vault.web

import android.webkit.ValueCallback

import kotlin.coroutines.resume

internal class EvalCallback(private val cont: kotlinx.coroutines.CancellableContinuation<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        val raw = value ?: "null"
        // Strip the JSON string quotes and unescape slashes.
        val str = if (raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\""))
            raw.substring(1, raw.length - 1).replace("\\/", "/") else raw
        // A missing value and a JavaScript null both become an empty string; for example "a\/b" in
        // quotes becomes a/b.
        cont.resume(if (str == "null") "" else str)
    }
}
