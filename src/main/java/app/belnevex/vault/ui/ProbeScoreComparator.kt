/*
 * Comparator over media candidates that reads the scores from a shared map keyed by URL.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.web.BrowserHolder

// Orders candidates by probe score, highest first; unprobed ones count as -1
internal class ProbeScoreComparator(
    private val probes: SnapshotStateMap<String, DownloadCenter.Probe>,
) : Comparator<BrowserHolder.MediaCandidate> {
    /**
     * Passing b before a reverses the natural order: scores 0.9 and 0.4 sort 0.9 first.
     */
    override fun compare(a: BrowserHolder.MediaCandidate, b: BrowserHolder.MediaCandidate): Int =
        compareValuesBy(
            b,
            a,
            { probes[it.url]?.score ?: -1.0 },
        )
}
