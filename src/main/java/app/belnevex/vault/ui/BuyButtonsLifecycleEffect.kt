/*
 * Supplies the body of a Compose DisposableEffect that watches the owner's lifecycle during a
 * purchase. Invoking it registers an observer and returns a disposable that removes that same
 * observer. On each ON_RESUME while busy and buying are both true, it launches a
 * BuyButtonsResumeCheck in the given scope.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.belnevex.vault.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BuyButtonsLifecycleEffect(
    val owner: LifecycleOwner,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val buying: MutableState<Boolean>,
    val app: App,
    val msg: MutableState<String?>,
    val showAuthorization: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        buyButtonsLifecycleEffect(owner, scope, busy, buying, app, msg, showAuthorization, effectScope)
}

/**
 * Возврат из оплаты: while a purchase is still marked as running, each resume checks whether it
 * went through. Without removal on dispose, a discarded composable would keep getting resume
 * events and launch checks.
 */
private fun buyButtonsLifecycleEffect(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    buying: MutableState<Boolean>,
    app: App,
    msg: MutableState<String?>,
    showAuthorization: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && busy.value && buying.value) {
            scope.launch { BuyButtonsResumeCheck(app, busy, buying, msg, showAuthorization)() }
        }
    }
    owner.lifecycle.addObserver(observer)
    // The disposable holds this exact observer instance, so dispose removes what was added here.
    return BuyButtonsLifecycleDisposable(owner, observer)
}
