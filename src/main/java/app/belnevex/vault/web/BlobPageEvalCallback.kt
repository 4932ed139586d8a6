/*
 * Resumes the waiting coroutine with the blob page's script result, decoded by ModalRules.unjson,
 * but only while that coroutine is still active.
 */
package app.belnevex.vault.web

import android.webkit.ValueCallback

import kotlin.coroutines.resume

internal class BlobPageEvalCallback(private val cont: kotlinx.coroutines.CancellableContinuation<String>) :
    ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (cont.isActive) cont.resume(ModalRules.unjson(value))
    }
}
