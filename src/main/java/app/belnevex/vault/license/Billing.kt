package app.belnevex.vault.license

import android.app.Activity
import android.content.Intent

/** The store used to buy and check the Premium product. */
interface Billing {
    /** The store price of the Premium product, or null if unknown. */
    suspend fun price(): String?

    /** Starts the purchase of the Premium product. */
    suspend fun buy(activity: Activity): BuyResult

    /** Opens the store's authorization screen; returns whether it did. */
    fun openAuthorization(activity: Activity): Boolean = false

    /** The store's purchases, or null if they couldn't be read. */
    suspend fun purchases(): List<StorePurchase>?

    /** A snapshot built from [purchases], or null if they are unknown. */
    suspend fun snapshot(): StoreSnapshot? =
        purchases()?.let { StoreSnapshot(it) }

    /** The store record of one purchase, or null if unknown. */
    suspend fun purchase(purchaseId: String): StorePurchase? = null

    /** Passes an incoming intent to the store backend. */
    fun handleIntent(intent: Intent)
}
