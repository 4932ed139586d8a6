/*
 * Holds the non-blank keys loaded from storage and answers membership for them; every change is
 * saved first and adopted in memory only after save reports success.
 */
package app.belnevex.vault.download

class ManualDownloadPauses(
    private val load: () -> Set<String>,
    private val save: (Set<String>) -> Boolean,
) {
    private var keys: Set<String> = read()

    private fun read(): Set<String> = runCatching { load() }
        .getOrDefault(emptySet())
        .filterNot { it.isBlank() }
        .toSet()

    /** Drops the in-memory set and reads the stored one again, as a restart would. */
    @Synchronized
    fun clear() { keys = read() }

    @Synchronized
    operator fun contains(key: String) = key in keys

    @Synchronized
    fun add(key: String) = change(keys + key)

    @Synchronized
    fun remove(key: String) = change(keys - key)

    @Synchronized
    fun retain(existing: Set<String>) = change(keys intersect existing)

    private fun change(next: Set<String>): Boolean {
        // An unchanged set skips saving and counts as success.
        if (next == keys) return true
        val saved = runCatching { save(next) }.getOrDefault(false)
        // A failed or throwing save leaves the old set in place and returns false.
        if (!saved) return false
        keys = next
        return true
    }
}
