/*
 * Fetches parts through a sliding window: up to parallel fetches run on the IO dispatcher, are
 * awaited strictly in index order, and each consumed part frees a slot for the next index.
 * Consumed values, and values fetched but never consumed, are passed to cleanup.
 */
package app.belnevex.vault.download

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Fetches the parts in [from] until [until] with up to [parallel] fetches in flight,
 * and hands them to [consume] in index order.
 */
suspend fun <T> orderedDownloadParts(
    from: Int,
    until: Int,
    parallel: Int,
    fetch: suspend (Int) -> T,
    cleanup: (T) -> Unit,
    consume: suspend (Int, T) -> Unit,
): Unit = coroutineScope {
    require(parallel > 0)
    var next = from
    val window = ArrayDeque<Prefetch<T>>()
    fun launchNext() {
        val index = next++
        val result = AtomicReference<Result<T>?>(null)
        // Recording the value lets the finally block release a fetch that finished but was never
        // awaited.
        val job = async(Dispatchers.IO) { fetch(index).also { result.set(Result.success(it)) } }
        window.addLast(Prefetch(index, job, result))
    }
    try {
        while (next < until && window.size < parallel) launchNext()
        while (window.isNotEmpty()) {
            val prefetch = window.first()
            val value = prefetch.job.await()
            // Clearing the slot hands ownership to the cleanup below, so the finally block cannot
            // release this value twice.
            prefetch.result.set(null)
            window.removeFirst()
            try {
                consume(prefetch.index, value)
            } finally {
                cleanup(value)
            }
            // Example: from 0, until 5, parallel 2 first starts 0 and 1; consuming 0 then launches
            // 2.
            if (next < until) launchNext()
        }
    } finally {
        // Stop outstanding fetches and release any results they already produced.
        window.forEach { it.job.cancel() }
        withContext(NonCancellable) {
            window.forEach { prefetch ->
                prefetch.job.join()
                prefetch.result.getAndSet(null)?.let { cleanup(it.getOrThrow()) }
            }
        }
    }
}
