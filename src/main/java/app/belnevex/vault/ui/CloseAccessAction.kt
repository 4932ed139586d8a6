package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteSharing

// Bound reference to closeAccess for the given sharing session and back callback.
internal class CloseAccessAction(
    private val sharing: RemoteSharing,
    private val onBack: () -> Unit,
) : () -> Unit {
    /**
     * Runs as a plain () -> Unit, so any no-argument callback slot accepts it.
     */
    override fun invoke() {
        closeAccess(sharing, onBack)
    }
}
