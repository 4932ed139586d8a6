package app.belnevex.vault.license

/**
 * The local product rule: only a paywalled user without premium whose trial has expired is
 * limited to export.
 */
object AccessPolicy {
    fun access(paywall: Boolean, premium: Boolean, trialExpired: Boolean): Access = when {
        // All three must hold; premium alone keeps FULL after the trial expires.
        paywall && !premium && trialExpired -> Access.EXPORT_ONLY
        else -> Access.FULL
    }
}
