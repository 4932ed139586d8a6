// Stand-in for RuStore's pay SDK client (the RuStore SDK is not served here): only the members that
// license/RuStoreBilling.kt calls. It answers unpaid: no purchases, no price, a purchase that does not
// complete, the user not signed in. Tests alone may put a paid store behind [RuStorePayClient.instance].
package ru.rustore.sdk.pay

import android.content.Intent
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

/** One store call; [await] runs it on the calling (worker) thread and blocks until the answer. */
class Task<T>(private val call: () -> T) {
    fun await(): T = call()
}

class RuStorePayClient(val purchaseInteractor: PurchaseInteractor = NoStorePurchases) {
    val productInteractor = ProductInteractor()
    val userInteractor = UserInteractor()
    val intentInteractor = IntentInteractor()

    companion object {
        /** The client the app reads on every call. */
        @Volatile var instance = RuStorePayClient()
    }
}

/** The store's purchase records and the purchase flow. */
interface PurchaseInteractor {
    /** The purchases, each filter left out when null. */
    fun getPurchases(productType: ProductType?, status: ProductPurchaseStatus?, productId: ProductId?): Task<List<Purchase>>
    fun getPurchase(purchaseId: PurchaseId): Task<Purchase>
    fun purchase(params: ProductPurchaseParams): Task<ProductPurchaseResult>
}

/** No store here: nothing was bought and no payment can be made. */
object NoStorePurchases : PurchaseInteractor {
    override fun getPurchases(productType: ProductType?, status: ProductPurchaseStatus?, productId: ProductId?) =
        Task<List<Purchase>> { emptyList() }

    override fun getPurchase(purchaseId: PurchaseId) =
        Task<Purchase> { throw RuStorePaymentException("No purchase ${purchaseId.value}") }

    override fun purchase(params: ProductPurchaseParams) =
        Task<ProductPurchaseResult> { throw RuStorePaymentException("RuStore payments are not available") }
}

class ProductInteractor {
    /** The store's catalogue holds nothing here, so no product and no price. */
    fun getProducts(productIds: List<ProductId>) = Task<List<Product>> { emptyList() }
}

class UserInteractor {
    fun getUserAuthorizationStatus() = Task { UserAuthorizationStatus.UNAUTHORIZED }
}

class IntentInteractor {
    /** No payment screen runs here, so no intent carries a payment result to hand on. */
    fun proceedIntent(intent: Intent, theme: SdkTheme) {}
}
