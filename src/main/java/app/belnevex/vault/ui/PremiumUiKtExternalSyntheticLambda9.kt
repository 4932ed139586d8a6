package app.belnevex.vault.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import app.belnevex.vault.App
import kotlinx.coroutines.CoroutineScope

/**
 * Lifecycle effect body: the DisposableEffectScope arrives only at run time and is passed last,
 * after the captured owner, scope and state.
 */
class PremiumUiKtExternalSyntheticLambda9(
    val owner: LifecycleOwner,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val buying: MutableState<Boolean>,
    val app: App,
    val msg: MutableState<String?>,
    val showAuthorization: MutableState<Boolean>,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(effectScope: DisposableEffectScope): Any? =
        buyButtonsLifecycleEffect(owner, scope, busy, buying, app, msg, showAuthorization, effectScope)
}
