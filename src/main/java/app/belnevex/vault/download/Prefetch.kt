/*
 * Tracks one in-flight fetch: its part index, job and finished result.
 */
package app.belnevex.vault.download

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred

internal data class Prefetch<T>(
    val index: Int,
    val job: Deferred<T>,
    val result: AtomicReference<Result<T>?>,
)
