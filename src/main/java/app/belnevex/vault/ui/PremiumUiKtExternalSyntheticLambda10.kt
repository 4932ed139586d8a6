package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the buy click needs; invoking it forwards every captured value unchanged to
 * buyButtonsBuyClick.
 */
class PremiumUiKtExternalSyntheticLambda10(
    val app: App,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val buying: MutableState<Boolean>,
    val msg: MutableState<String?>,
    val showAuthorization: MutableState<Boolean>,
    val activity: FragmentActivity,
) : () -> Any? {
    override fun invoke(): Any? =
        buyButtonsBuyClick(app, scope, busy, buying, msg, showAuthorization, activity)
}
