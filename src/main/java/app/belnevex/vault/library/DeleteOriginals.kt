package app.belnevex.vault.library

import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the originals via SAF. Returns how many were actually removed. */
internal suspend fun ImportManager.deleteOriginals(uris: List<Uri>): Int = withContext(Dispatchers.IO) {
    uris.count {
        try {
            DocumentsContract.deleteDocument(app.contentResolver, it)
        } catch (e: Exception) {
            // A failure counts as not removed, and the remaining URIs are still tried.
            false
        }
    }
}
