package app.belnevex.vault.web

internal class BlobPageCloseJob(private val page: BrowserHolder.BlobPage, private val holder: BrowserHolder) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        // The closed flag makes a repeat close a no-op, so one page never decrements twice.
        if (!page.closed) {
            page.closed = true
            holder.blobJobs = maxOf(0, holder.blobJobs - 1)
            // The holder was asked to go away while blob work was running; do it now that the last job is done.
            if (holder.blobJobs == 0 && holder.destroyWhenIdle) {
                runCatching { holder.destroy() }
            }
        }
    }
}
