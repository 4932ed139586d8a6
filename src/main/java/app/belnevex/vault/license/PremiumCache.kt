/*
 * Holds the Premium flag in memory and persists it through save, retrying after a failed save. A
 * direct set bumps grantRevision, so store checks begun before it are refused, and each check's
 * sequence must also exceed the last applied one.
 */
package app.belnevex.vault.license

class PremiumCache(private val load: () -> Boolean, private val save: (Boolean) -> Unit) {
    private var confirmed: Boolean? = null
    private var dirty = false
    private var grantRevision = 0L
    private var nextCheck = 0L
    private var appliedCheck = 0L

    data class StoreCheck(val grantRevision: Long, val sequence: Long)

    @Synchronized fun beginStoreCheck(): StoreCheck =
        StoreCheck(grantRevision, ++nextCheck)

    @Synchronized fun read(): Boolean = confirmed ?: load()

    @Synchronized fun set(value: Boolean) {
        grantRevision++
        remember(value)
    }

    private fun remember(value: Boolean) {
        // Skips only when the value is unchanged and already saved.
        if (confirmed == value && !dirty) return
        confirmed = value
        dirty = true
        retry()
    }

    @Synchronized fun acceptStoreEvidence(check: StoreCheck): Boolean {
        // Example: after the check with revision 0 and sequence 2 is applied, sequence 1 arrives
        // and is refused because 1 <= 2.
        if (check.grantRevision != grantRevision || check.sequence <= appliedCheck) return false
        appliedCheck = check.sequence
        return true
    }

    @Synchronized fun applyStoreDecision(check: StoreCheck, value: Boolean): Boolean {
        if (!acceptStoreEvidence(check)) return false
        remember(value)
        return true
    }

    @Synchronized fun retry() {
        if (!dirty) return
        try {
            save(checkNotNull(confirmed))
            dirty = false
        } catch (t: Exception) { /* stays dirty */ }
    }
}
