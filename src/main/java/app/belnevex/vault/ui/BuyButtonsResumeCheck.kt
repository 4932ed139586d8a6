/*
 * Runs after the user returns to the app during a purchase. It waits, then, if the purchase is
 * still marked running, checks ownership with restore and reports it like an explicit restore.
 * Afterwards it clears both busy and buying, even if restore throws.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import kotlinx.coroutines.delay

internal class BuyButtonsResumeCheck(
    private val app: App,
    private val busy: MutableState<Boolean>,
    private val buying: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val showAuthorization: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // If BuyButtonsBuyAction finishes within these 1500 ms and clears the flags, the check
        // below returns without calling restore.
        delay(1500L)
        // Re-check only while a purchase flow is still marked as running
        if (!busy.value || !buying.value) {
            return
        }
        try {
            val restored = app.license.restore()
            msg.value = checkedMessage(restored)
            showAuthorization.value = restored == null
        } finally {
            busy.value = false
            buying.value = false
        }
    }
}
