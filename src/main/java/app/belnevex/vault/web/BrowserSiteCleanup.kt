/*
 * Clears one site's stored data, with one delete in flight per site. Input is reduced to a site
 * first; invalid or unsupported input is answered at once, and a repeat request for a site already
 * pending just joins its callback list. pendingChanged gets the pending site set after each add
 * and removal, and every joined callback receives the same result once the delete completes or
 * throws.
 */
package app.belnevex.vault.web

internal class BrowserSiteCleanup(
    private val supported: () -> Boolean,
    private val delete: (site: String, done: () -> Unit) -> String,
    private val pendingChanged: (Set<String>) -> Unit,
) {
    private val pending = LinkedHashMap<String, MutableList<(SiteCleanupResult) -> Unit>>()

    fun isPending(site: String): Boolean = site in pending

    fun clear(input: String, done: (SiteCleanupResult) -> Unit) {
        val site = BrowserSitePolicy.site(input)
        if (site == null) {
            done(SiteCleanupResult(null, null, SiteCleanupStatus.INVALID_SITE))
            return
        }
        // A support check that throws or returns false counts as unsupported.
        if (supported.runCatching { invoke() }.getOrNull() != true) {
            done(SiteCleanupResult(site, null, SiteCleanupStatus.UNSUPPORTED))
            return
        }
        pending[site]?.let {
            it += done
            return
        }
        pending[site] = mutableListOf(done)
        pendingChanged(pending.keys.toSet())
        var synchronous = false
        var completed = false
        var url: String? = null
        var finished = false

        fun finish(status: SiteCleanupStatus) {
            if (finished) return
            finished = true
            val callbacks = pending.remove(site).orEmpty()
            pendingChanged(pending.keys.toSet())
            // A throwing callback does not stop the remaining callbacks from being told.
            callbacks.forEach { runCatching { it(SiteCleanupResult(site, url, status)) } }
        }

        // The completion callback may fire before delete returns; finish only once both are done.
        try {
            url = delete(site) {
                completed = true
                if (synchronous) finish(SiteCleanupStatus.COMPLETE)
            }
            synchronous = true
            if (completed) finish(SiteCleanupStatus.COMPLETE)
        } catch (e: Exception) {
            synchronous = true
            finish(SiteCleanupStatus.FAILED)
        }
    }
}
