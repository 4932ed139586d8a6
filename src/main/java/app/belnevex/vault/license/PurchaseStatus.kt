package app.belnevex.vault.license

/**
 * Status of a store purchase. [CONFIRMED] and [PAID] are active; [REFUNDING] through [EXPIRED]
 * are terminal.
 */
enum class PurchaseStatus {
    CONFIRMED, PAID, REFUNDING, REFUNDED, CANCELLED, REVERSED, REJECTED, EXPIRED,
    /** A payment is in progress. It never unlocks Premium. */
    IN_PROGRESS,
    /**
     * Neither active nor terminal, so it never unlocks Premium.
     */
    OTHER
}
