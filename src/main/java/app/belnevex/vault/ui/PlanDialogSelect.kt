package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

// Тап по пресету ставит его значение.
@Suppress("UNCHECKED_CAST")
internal class PlanDialogSelect(
    private val v: Int,
    private val secState: MutableState<Int>
) : () -> Unit {
    /**
     * Each preset instance carries its own v; a tap copies it into the shared secState.
     */
    override fun invoke() {
        secState.value = v
    }
}
