/*
 * Runs an explicit purchase restore and reports its result. The true, false or null returned by
 * restore becomes a message through checkedMessage, and a null result also shows the authorization
 * prompt. busy is cleared even when restore throws, while buying is left untouched.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.App

internal class BuyButtonsRestoreAction(
    private val app: App,
    private val msg: MutableState<String?>,
    private val showAuthorization: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val restored = app.license.restore()
            msg.value = checkedMessage(restored)
            showAuthorization.value = restored == null
        } finally {
            busy.value = false
        }
    }
}

/** Понятный результат явной проверки покупки: владение (true/false) либо ошибка сети/аккаунта (null). */
internal fun checkedMessage(owned: Boolean?): String = when (owned) {
    true -> "Покупка подтверждена, Premium включён."
    false -> "Действующая покупка Premium не найдена. После возврата денег доступ по покупке отключается; оставшийся пробный период сохраняется."
    null -> "Не удалось подтвердить покупку. Проверь интернет и вход в RuStore с аккаунтом покупки, затем повтори проверку."
}
