/*
 * Disposable effect result that calls holder.detach() when its DisposableEffect leaves composition
 * or restarts.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.DisposableEffectResult

import app.belnevex.vault.web.BrowserHolder

internal class HolderDetachDisposable(
    private val holder: BrowserHolder,
) : DisposableEffectResult {
    override fun dispose() {
        holder.detach()
    }
}
