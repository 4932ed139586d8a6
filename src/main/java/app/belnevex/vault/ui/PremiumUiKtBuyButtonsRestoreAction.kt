package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.App

internal class PremiumUiKtBuyButtonsRestoreAction(
    private val app: App,
    private val msg: MutableState<String?>,
    private val showAuthorization: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A null result opens authorization; only busy is reset, even if restore() throws.
        try {
            val restored = app.license.restore()
            msg.value = checkedMessage(restored)
            showAuthorization.value = restored == null
        } finally {
            busy.value = false
        }
    }
}
