/*
 * Disposable effect result that removes the given observer from the owner's lifecycle once the
 * effect is disposed, so the observer stops receiving events after that.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifeOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifeOwner.lifecycle.removeObserver(obs)
    }
}
