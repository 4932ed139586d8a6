package app.belnevex.vault.license

/**
 * Pure product of store evidence and previously retained app-local Premium state.
 */
object LicensePolicy {
    /** Store error code meaning the product is already owned. */
    const val ERROR_ALREADY_OWNED = 4_000_020

    /** The id of the lifetime Premium product. */
    const val PRODUCT_ID = "povi_lifetime"

    /**
     * The premium decision from store evidence; when the store proves nothing, [cachedPremium] is kept.
     */
    fun reduce(cachedPremium: Boolean, purchases: List<StorePurchase>?): Boolean =
        storeDecision(purchases) ?: cachedPremium

    /** Whether the purchase is a confirmed or paid Premium purchase. */
    fun isActive(purchase: StorePurchase): Boolean =
        purchase.productId == PRODUCT_ID && purchase.status in setOf(PurchaseStatus.CONFIRMED, PurchaseStatus.PAID)

    /** Whether the Premium purchase is refunded, reversed, cancelled, rejected or expired. */
    fun isTerminal(purchase: StorePurchase): Boolean =
        purchase.productId == PRODUCT_ID && purchase.status in setOf(
            PurchaseStatus.REFUNDING,
            PurchaseStatus.REFUNDED,
            PurchaseStatus.REVERSED,
            PurchaseStatus.CANCELLED,
            PurchaseStatus.REJECTED,
            PurchaseStatus.EXPIRED,
        )

    /** Decides premium purely from store evidence. `null` means inconclusive. */
    fun storeDecision(
        purchases: List<StorePurchase>?,
        knownPurchaseIds: Set<String> = emptySet(),
        accountVerified: Boolean = false,
        legacyRevocationAllowed: Boolean = true,
    ): Boolean? {
        // An unreadable purchase list is inconclusive and never revokes.
        if (purchases == null) return null
        val premium = purchases.filter { it.productId == PRODUCT_ID }
        // An active Premium record outweighs terminal ones, so a refunded purchase plus a paid one
        // gives true.
        if (premium.isNotEmpty() && premium.any(::isActive)) return true
        // With known ids {a, b} and only a refunded, the result is null; a known id with no record
        // also gives null.
        if (knownPurchaseIds.isNotEmpty()) {
            // Revoked only when every known purchase has a terminal record.
            return if (knownPurchaseIds.all { id ->
                    premium.any { it.purchaseId == id && isTerminal(it) }
                }) false else null
        }
        // A verified account without an active record revokes, even when the list is empty.
        if (accountVerified && legacyRevocationAllowed) return false
        // In the legacy fallback only refund-type statuses revoke; cancelled, rejected or expired
        // stay inconclusive.
        return if (legacyRevocationAllowed && premium.any {
                it.status in setOf(PurchaseStatus.REFUNDING, PurchaseStatus.REFUNDED, PurchaseStatus.REVERSED)
            }) false else null
    }

}
