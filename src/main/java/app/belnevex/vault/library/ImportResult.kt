package app.belnevex.vault.library

import android.net.Uri

/**
 * Outcome of importing a batch of videos.
 *
 * @param imported (uri, newVideoId) for every success
 */
data class ImportResult(
    val imported: List<Pair<Uri, String>>,            // uri, id
    val failed: List<String>,
    val skipped: List<String> = emptyList(),
)
