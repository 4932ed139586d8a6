package app.belnevex.vault.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Collector: when the flow emits true and the session is not in decoy mode,
 * resumes pending downloads on the main thread. */
class DecoyCollector(private val dc: DownloadCenter) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Pending downloads resume only on a true emission while the session is not in decoy mode.
        if (value && !dc.app.session.decoy.value) {
            // resumePending runs on the main dispatcher.
            withContext(Dispatchers.Main) { dc.resumePending() }
        }
    }
}
