package app.belnevex.vault.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.belnevex.vault.remote.PhoneFinder

/** Detaches the lifecycle observer and stops the finder when the find stage leaves composition. */
class FindStageDisposable(
    internal val owner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
    internal val finder: PhoneFinder,
) : DisposableEffectResult {

    override fun dispose() {
        // The observer is detached before the finder stops, so no later lifecycle event reaches it
        // once the finder is stopped.
        owner.lifecycle.removeObserver(observer)
        finder.stop()
    }
}
