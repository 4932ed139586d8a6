package app.belnevex.vault.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import app.belnevex.vault.library.ExportManager
import app.belnevex.vault.library.LibraryController
import kotlinx.coroutines.CoroutineScope

// Handles a picked document Uri with the captured screen state.
class LibraryScreenKtExternalSyntheticLambda47(
    private val app: App,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val controller: LibraryController,
    private val exportManager: ExportManager,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        // Each picked Uri is passed last; the captured controller, export manager and states are
        // reused unchanged for every pick.
        return handlePickedUri(app, scope, state, controller, exportManager, state1, state2, state3, uri)
    }
}
