/*
 * Implements Billing on the RuStore pay SDK for a single non-consumable product, "povi_lifetime".
 * It provides a price lookup, a purchase list, a snapshot of purchases with the account's
 * authorization state, a lookup of one purchase by id, and the buy flow. buy() starts the
 * purchase, then re-reads the purchase details and turns their status into a BuyResult. SDK errors
 * become null, false or a BuyResult, while coroutine cancellation is always rethrown. handleIntent
 * passes incoming intents to the SDK.
 */
package app.belnevex.vault.license

import android.app.Activity
import android.content.Intent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

/** Реализация [Billing] через RuStore. */
internal class RuStoreBilling : Billing {

    /**
     * price() and buy() also compare against the same literal id, so changing it here means
     * changing it there too.
     */
    private val productId = ProductId("povi_lifetime")
    /**
     * Read from the SDK singleton on each access instead of being stored, so every call uses the
     * instance the SDK currently holds.
     */
    val client: RuStorePayClient get() = RuStorePayClient.instance

    /**
     * Returns null on any failure or when the returned list has no matching product; the amount
     * label string is passed through unchanged.
     */
    override suspend fun price(): String? = withContext(Dispatchers.IO) {
        runCatching {
            val products = client.productInteractor
                .getProducts(listOf(productId))
                .await()
            products.firstOrNull { it.productId.value == "povi_lifetime" }
                ?.amountLabel
                ?.value
        }.getOrNull()
    }

    override suspend fun purchases(): List<StorePurchase>? = withContext(Dispatchers.IO) {
        try {
            // Passing null for all three filters does not narrow the request. Entries that are not
            // ProductPurchase are dropped. A failure returns null, which lets callers tell missing
            // data apart from an empty list.
            client.purchaseInteractor.getPurchases(null, null, null).await()
                .filterIsInstance<ProductPurchase>()
                .map { StorePurchase(it.productId.value, it.status.map(), it.purchaseId.value) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Authorization is checked before and after the fetch, and the flag is true only if both
     * checks return AUTHORIZED. A sign-out during the fetch therefore marks the snapshot as not
     * authorized. A failed fetch returns null without building a snapshot.
     */
    override suspend fun snapshot(): StoreSnapshot? = withContext(Dispatchers.IO) {
        val before = currentAccountAuthorized()
        val list = purchases() ?: return@withContext null
        val after = currentAccountAuthorized()
        StoreSnapshot(list, before && after)
    }

    /**
     * Any error other than cancellation counts as not authorized.
     */
    private suspend fun currentAccountAuthorized(): Boolean = try {
        client.userInteractor.getUserAuthorizationStatus().await() ==
            UserAuthorizationStatus.AUTHORIZED
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }

    /**
     * True only means the SDK call returned without throwing; it does not mean the user signed in.
     */
    override fun openAuthorization(activity: Activity): Boolean =
        try {
            RuStoreUtils.openRuStoreAuthorization(activity)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }

    override suspend fun purchase(purchaseId: String): StorePurchase? = withContext(Dispatchers.IO) {
        try {
            val purchase = client.purchaseInteractor
                .getPurchase(PurchaseId(purchaseId))
                .await() as? ProductPurchase
                ?: return@withContext null
            // A response whose id differs from the requested id is treated as no purchase.
            if (purchase.purchaseId.value != purchaseId) return@withContext null
            StorePurchase(purchase.productId.value, purchase.status.map(), purchase.purchaseId.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    override suspend fun buy(activity: Activity): BuyResult {
        return try {
            val result = withContext(Dispatchers.IO) {
                client.purchaseInteractor
                    .purchase(ProductPurchaseParams(productId = productId))
                    .await()
            }
            // The purchase response is checked for the expected product and type first; on a
            // mismatch, the details are never fetched.
            if (result.productId.value != "povi_lifetime" ||
                result.productType != ProductType.NON_CONSUMABLE_PRODUCT
            ) {
                return BuyResult.Failed(UNEXPECTED_ANSWER)
            }

            // Ошибка или таймаут при запросе деталей покупки оставляют её в ожидании.
            val purchase = try {
                withTimeoutOrNull(20_000) {
                    withContext(Dispatchers.IO) {
                        client.purchaseInteractor.getPurchase(result.purchaseId).await()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }

            if (purchase == null) return pending(result.purchaseId.value)
            // The details must match the purchase id returned by the purchase call, as well as the
            // product and type.
            if (purchase !is ProductPurchase ||
                purchase.purchaseId != result.purchaseId ||
                purchase.productId.value != "povi_lifetime" ||
                purchase.productType != ProductType.NON_CONSUMABLE_PRODUCT
            ) {
                return BuyResult.Failed(UNEXPECTED_ANSWER)
            }

            val store = StorePurchase(
                productId = purchase.productId.value,
                status = purchase.status.map(),
                purchaseId = purchase.purchaseId.value,
            )
            // PAID or CONFIRMED succeed. IN_PROGRESS or OTHER return Pending with the purchase id,
            // so the purchase can be checked again with purchase(purchaseId). The remaining pairs
            // map to Failed or Cancelled.
            when (store.status) {
                PurchaseStatus.PAID,
                PurchaseStatus.CONFIRMED -> BuyResult.Success(store)
                PurchaseStatus.IN_PROGRESS,
                PurchaseStatus.OTHER -> pending(result.purchaseId.value)
                PurchaseStatus.REJECTED,
                PurchaseStatus.EXPIRED -> BuyResult.Failed(REJECTED)
                PurchaseStatus.REFUNDING,
                PurchaseStatus.REFUNDED -> BuyResult.Failed(REFUNDED)
                PurchaseStatus.CANCELLED,
                PurchaseStatus.REVERSED -> BuyResult.Cancelled
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuStorePaymentException.ProductPurchaseCancelled) {
            BuyResult.Cancelled
        } catch (e: Throwable) {
            // The already-owned check runs first, so such an error is never reported as Failed.
            if (alreadyOwned(e)) BuyResult.AlreadyOwned else BuyResult.Failed(describe(e))
        }
    }

    override fun handleIntent(intent: Intent) {
        // Failures are ignored; the SDK screens use the dark theme.
        runCatching { client.intentInteractor.proceedIntent(intent, SdkTheme.DARK) }
    }

    private fun pending(purchaseId: String): BuyResult.Pending =
        BuyResult.Pending(purchaseId, PENDING)

    /**
     * Follows at most four links of the cause chain, one line each in the form "Name код N:
     * message", with "-" when a message is missing, and cuts the result to 600 characters.
     * Example: a network exception with code 500 whose cause has the message "timeout" gives two
     * lines.
     */
    private fun describe(e: Throwable?): String =
        generateSequence(e) { it.cause }
            .take(4)
            .joinToString("\n") { cause ->
                val network = cause as? RuStorePaymentException.RuStorePaymentNetworkException
                "${cause::class.java.simpleName}${network?.code?.let { " код $it" }.orEmpty()}: ${cause.message ?: "-"}"
            }
            .take(600)

    /**
     * Unlike describe, this scans the whole cause chain. It matches either a network exception's
     * code or the code appearing anywhere inside a message.
     */
    private fun alreadyOwned(e: Throwable?): Boolean =
        generateSequence(e) { it.cause }.any {
            (it as? RuStorePaymentException.RuStorePaymentNetworkException)?.code ==
                ALREADY_OWNED_CODE ||
                it.message?.contains(ALREADY_OWNED_CODE) == true
        }

    /**
     * Three in-progress SDK states collapse into IN_PROGRESS; this mapping never yields OTHER.
     */
    private fun ProductPurchaseStatus.map(): PurchaseStatus = when (this) {
        ProductPurchaseStatus.INVOICE_CREATED,
        ProductPurchaseStatus.PROCESSING,
        ProductPurchaseStatus.EXECUTING -> PurchaseStatus.IN_PROGRESS
        ProductPurchaseStatus.CONFIRMED -> PurchaseStatus.CONFIRMED
        ProductPurchaseStatus.PAID -> PurchaseStatus.PAID
        ProductPurchaseStatus.REFUNDING -> PurchaseStatus.REFUNDING
        ProductPurchaseStatus.REFUNDED -> PurchaseStatus.REFUNDED
        ProductPurchaseStatus.CANCELLED -> PurchaseStatus.CANCELLED
        ProductPurchaseStatus.REVERSED -> PurchaseStatus.REVERSED
        ProductPurchaseStatus.REJECTED -> PurchaseStatus.REJECTED
        ProductPurchaseStatus.EXPIRED -> PurchaseStatus.EXPIRED
    }

    /**
     * Message texts carried in the Pending and Failed results built above.
     */
    private companion object {
        const val ALREADY_OWNED_CODE = "4000020"
        const val PENDING =
            "Покупка ещё проверяется. Если деньги списаны, не оплачивай повторно. Проверь покупку ещё раз."
        const val REJECTED =
            "RuStore не подтвердил покупку. Проверь состояние покупки ещё раз."
        const val REFUNDED =
            "По покупке оформлен возврат. Проверь состояние покупки ещё раз."
        const val UNEXPECTED_ANSWER =
            "RuStore вернул неподходящую покупку. Повтори проверку покупки."
    }
}
