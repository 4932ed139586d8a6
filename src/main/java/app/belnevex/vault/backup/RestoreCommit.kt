package app.belnevex.vault.backup

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs the commit on [NonCancellable] so it can't be cancelled midway; [lockUi] runs on [uiDispatcher] first. */
internal object RestoreCommit {
    suspend fun <T> run(
        uiDispatcher: CoroutineDispatcher = Dispatchers.Main,
        lockUi: () -> Unit,
        replace: () -> T,
    ): T = withContext(NonCancellable) {
        // Lock the UI before replace() starts, and cancelling the caller can't stop the run
        // between these two steps.
        withContext(uiDispatcher) { lockUi() }
        replace()
    }
}
