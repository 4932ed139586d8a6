/*
 * Runs each operation in order, catching any throwable, and returns true only if none failed.
 */
package app.belnevex.vault.web

internal fun runBrowserCleanup(
    operations: List<() -> Unit>,
): Boolean {
    var allSucceeded = true
    operations.forEach { operation ->
        allSucceeded = runCatching(operation).isSuccess && allSucceeded
    }
    return allSucceeded
}
