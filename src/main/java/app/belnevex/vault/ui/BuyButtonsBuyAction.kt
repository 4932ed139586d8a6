/*
 * Runs one store purchase and turns its outcome into the status message shown to the user.
 * Whatever the outcome, and even if the call throws, it ends the purchase by clearing the busy and
 * buying flags and the session's external-UI mark.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.license.BuyResult

internal class BuyButtonsBuyAction(
    private val app: App,
    private val activity: FragmentActivity,
    private val msg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val buying: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val result = app.license.buy(activity)
            msg.value = when (result) {
                is BuyResult.Success -> "Спасибо! Premium включён навсегда."
                is BuyResult.Pending -> result.message
                BuyResult.AlreadyOwned -> "Проверь ранее оформленную покупку. Повторно оплачивать не нужно."
                // A cancelled purchase clears the message, which removes the "opening payment"
                // text set on the click.
                BuyResult.Cancelled -> null
                is BuyResult.Failed -> "Оплата не прошла: " + result.message
            }
        } finally {
            app.session.externalUi = false
            busy.value = false
            buying.value = false
        }
    }
}
