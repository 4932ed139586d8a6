/*
 * Wraps the buy-button click as a plain function object so it can be passed as a click handler.
 * Calling it sets the purchase flags and a placeholder message, then starts BuyButtonsBuyAction in
 * the given coroutine scope.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BuyButtonsBuyClick(
    val app: App,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val buying: MutableState<Boolean>,
    val msg: MutableState<String?>,
    val showAuthorization: MutableState<Boolean>,
    val activity: FragmentActivity,
) : () -> Unit {
    override fun invoke() =
        buyButtonsBuyClick(app, scope, busy, buying, msg, showAuthorization, activity)
}

/** Marks the purchase as running, hands the screen to the store and awaits the result of the buy. */
private fun buyButtonsBuyClick(
    app: App,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    buying: MutableState<Boolean>,
    msg: MutableState<String?>,
    showAuthorization: MutableState<Boolean>,
    activity: FragmentActivity,
) {
    // While busy and buying are both true, the resume observer and the price label treat a
    // purchase as running. The action's finally block resets both flags.
    busy.value = true
    buying.value = true
    showAuthorization.value = false
    msg.value = "Открываю оплату…"
    // BuyButtonsBuyAction sets this back to false when the buy call returns or throws.
    app.session.externalUi = true
    scope.launch { BuyButtonsBuyAction(app, activity, msg, busy, buying)() }
}
