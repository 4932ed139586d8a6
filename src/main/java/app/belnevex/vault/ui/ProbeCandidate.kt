/*
 * Turns one media candidate into a pair of that candidate and its probe result. Only non-DASH
 * candidates reach app.downloads.probe; DASH ones get a locally built probe.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.App
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.web.BrowserHolder
import app.belnevex.vault.web.MediaRules

internal suspend fun probeCandidate(
    candidate: BrowserHolder.MediaCandidate,
    app: App,
    holder: BrowserHolder,
): Pair<BrowserHolder.MediaCandidate, DownloadCenter.Probe> {
    // DASH streams are not probed; they get a ready-made probe with a message instead
    val probe = if (candidate.kind == MediaRules.Kind.DASH)
        // The error text travels in the same Probe type as real results, so callers can treat DASH
        // like any other probe.
        DownloadCenter.Probe(
            null, null, 0,
            error = "формат DASH пока не скачивается",
        )
    else app.downloads.probe(
        candidate.url,
        candidate.kind == MediaRules.Kind.HLS,
        holder.mediaContext(candidate),
    )

    // Returning the candidate with its probe keeps each result tied to its source when several
    // candidates are probed.
    return candidate to probe
}
