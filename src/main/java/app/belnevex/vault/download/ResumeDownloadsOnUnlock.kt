package app.belnevex.vault.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Collects the session's unlocked flow and resumes pending downloads on the main thread after a
 * real unlock. */
class ResumeDownloadsOnUnlock(private val center: DownloadCenter) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Pending downloads resume only on a true emission while the session is not in decoy mode.
        if (value && !center.app.session.decoy.value) {
            // resumePending runs on the main dispatcher.
            withContext(Dispatchers.Main) { center.resumePending() }
        }
    }
}
