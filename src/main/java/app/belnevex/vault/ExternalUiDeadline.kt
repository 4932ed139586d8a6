package app.belnevex.vault

/**
 * Bounded background window for vault-owned external UI; expires 120 s after [start].
 */
class ExternalUiDeadline(private val now: () -> Long) {
    private var until = 0L

    fun start() { until = now() + 120_000L }
    fun cancel() { until = 0L }
    /**
     * Zero means never started or cancelled, so it never expires.
     */
    fun expired(): Boolean = until > 0 && now() >= until
}
