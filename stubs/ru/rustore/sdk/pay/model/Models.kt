// Stand-in for the RuStore pay SDK's model types (the RuStore SDK is not served here): only what
// license/RuStoreBilling.kt uses.
package ru.rustore.sdk.pay.model

data class ProductId(val value: String)

data class PurchaseId(val value: String)

class AmountLabel(val value: String)

class Product(val productId: ProductId, val amountLabel: AmountLabel?)

enum class ProductType { NON_CONSUMABLE_PRODUCT }

enum class ProductPurchaseStatus {
    INVOICE_CREATED, PROCESSING, EXECUTING, CONFIRMED, PAID, REFUNDING, REFUNDED, CANCELLED, REVERSED, REJECTED, EXPIRED,
}

/** A purchase record of any kind of product. */
interface Purchase

data class ProductPurchase(
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val productType: ProductType,
    val status: ProductPurchaseStatus,
) : Purchase

data class ProductPurchaseParams(val productId: ProductId)

/** The answer to a purchase: which purchase was made, for what. */
data class ProductPurchaseResult(val purchaseId: PurchaseId, val productId: ProductId, val productType: ProductType)

enum class SdkTheme { DARK }

enum class UserAuthorizationStatus { AUTHORIZED, UNAUTHORIZED }

open class RuStorePaymentException(message: String? = null) : RuntimeException(message) {
    class ProductPurchaseCancelled : RuStorePaymentException("Purchase cancelled")
    class RuStorePaymentNetworkException(val code: String?, message: String?) : RuStorePaymentException(message)
}
