/*
 * A revision counter orders snapshot saves: write saves only if no later next or clear moved the
 * revision, with all three calls under one lock.
 */
package app.belnevex.vault.web

internal class BrowserSnapshotWrites {
    private val lock = Any()
    private var revision = 0L

    fun next(): Long = synchronized(lock) { ++revision }

    fun write(expected: Long, save: () -> Unit): Boolean =
        synchronized(lock) {
            if (expected != revision) false else {
                save()
                true
            }
        }

    fun clear(delete: () -> Unit) = synchronized(lock) {
        ++revision
        delete()
    }
}
