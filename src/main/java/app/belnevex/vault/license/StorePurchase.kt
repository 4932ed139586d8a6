/*
 * Holds one store purchase: product id, status and optional purchase id.
 */
package app.belnevex.vault.license

data class StorePurchase(
    val productId: String,
    val status: PurchaseStatus,
    val purchaseId: String? = null,
)
