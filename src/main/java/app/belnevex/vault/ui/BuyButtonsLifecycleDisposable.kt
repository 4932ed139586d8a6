/*
 * Unregisters the lifecycle observer from its owner when the Compose disposable effect is
 * disposed, so resume events stop reaching it.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BuyButtonsLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
