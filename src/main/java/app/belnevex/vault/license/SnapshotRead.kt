package app.belnevex.vault.license

import kotlinx.coroutines.CoroutineScope

/** Runs [block] through the manager's store query inside a coroutine scope. */
internal class SnapshotRead<T>(
    private val manager: LicenseManager,
    private val block: suspend () -> T
) {

    /**
     * Each call runs the block again through manager.query; nothing is cached here.
     */
    suspend operator fun invoke(scope: CoroutineScope) = manager.query(block)
}
