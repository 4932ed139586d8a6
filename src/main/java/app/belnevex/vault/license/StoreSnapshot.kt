/*
 * Bundles purchases with two flags, which default to account unverified and legacy revocation
 * allowed.
 */
package app.belnevex.vault.license

data class StoreSnapshot(
    val purchases: List<StorePurchase>,
    val accountVerified: Boolean = false,
    val legacyRevocationAllowed: Boolean = true,
)
