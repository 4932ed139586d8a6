package app.belnevex.vault.license

/** Result of one purchase attempt. */
sealed class BuyResult {
    /** The purchase went through; [purchase] is the store record if available. */
    data class Success(val purchase: StorePurchase? = null) : BuyResult()
    /**
     * Unlike Success, no purchase record is carried.
     */
    object AlreadyOwned : BuyResult()
    /** The payment isn't settled yet; [purchaseId] may be unknown. */
    data class Pending(val purchaseId: String?, val message: String) : BuyResult()
    object Cancelled : BuyResult()
    /**
     * Carries only a message; no purchase id, unlike Pending.
     */
    data class Failed(val message: String) : BuyResult()
}
