package app.belnevex.vault.ui

import androidx.lifecycle.Lifecycle

/**
 * Decide se a ação pós-desbloqueio pode rodar AGORA.
 * Só roda com o lifecycle pelo menos em STARTED; caso contrário
 * não executa nada e retorna false.
 */
object UnlockGate {
    fun run(lifecycle: Lifecycle, unlock: () -> Unit): Boolean {
        // Below STARTED the action is dropped, not queued. The caller must retry.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return false
        unlock()
        return true
    }
}
