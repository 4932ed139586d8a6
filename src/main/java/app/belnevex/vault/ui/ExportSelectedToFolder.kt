package app.belnevex.vault.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import app.belnevex.vault.library.ExportManager
import app.belnevex.vault.library.LibraryController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles a picked document Uri with the captured screen state.
internal class ExportSelectedToFolder(
    private val app: App,
    private val scope: CoroutineScope,
    private val selected: MutableState<Set<String>>,
    private val controller: LibraryController,
    private val exportManager: ExportManager,
    private val message: MutableState<String?>,
    private val exporting: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        // Each picked Uri is passed last; the captured controller, export manager and states are
        // reused unchanged for every pick.
        handlePickedUri(app, scope, selected, controller, exportManager, message, exporting, selecting, uri)
    }
}

/**
 * Exports the selected videos into the picked folder, with progress and the result in [message];
 * selecting ends as the export starts.
 */
private fun handlePickedUri(
    app: App, scope: CoroutineScope, selected: MutableState<Set<String>>, controller: LibraryController,
    exportManager: ExportManager, message: MutableState<String?>, exporting: MutableState<Boolean>,
    selecting: MutableState<Boolean>, uri: Uri,
) {
    app.session.externalUi = false
    val ids = selected.value
    selected.value = emptySet()
    selecting.value = false
    exporting.value = true
    scope.launch { runPremiumExport(app, uri, message, exporting, exportManager) { controller.videosForExport(ids) } }
}
