/*
 * Drives the licence state through the application object from testApp(). Tests move only elapsed
 * time, with ShadowSystemClock, and call tick() before reading license.state, takeTrialWarning,
 * buy and restore. Purchases go through the shared RuStorePayClient.instance. A test swaps it for
 * a client wrapping PaidStore, and the @After hook puts back a default client, so the next test
 * meets an unpaid store. newApp(app) builds a second instance over the same app to check what
 * carries over to a restart.
 */
package app.belnevex.vault.license

import android.app.Activity
import android.provider.Settings
import app.belnevex.vault.newApp
import app.belnevex.vault.testApp
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import ru.rustore.sdk.pay.PurchaseInteractor
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.Task
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId

/**
 * The licence through App's LicenseManager. The trial reads the wall clock (System.currentTimeMillis, which
 * tests cannot move) and the elapsed time (SystemClock.elapsedRealtime, which ShadowSystemClock moves).
 */
@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own app. license
     * is read from it once, and tests act on that one LicenseManager unless they build another
     * with newApp.
     */
    private val app = testApp()
    private val license = app.license

    /**
     * Runs after every test, so a PaidStore installed by one test does not reach the next. The
     * no-argument client it sets is the one unpaidStoreGrantsNothing meets.
     */
    @After fun unpaidStoreAgain() { RuStorePayClient.instance = RuStorePayClient() }

    /**
     * Advances only the elapsed clock, never the wall clock. It then calls tick() so the licence
     * recomputes its state from the new time before the test's next assertion.
     */
    private fun passDays(days: Long) {
        ShadowSystemClock.advanceBy(Duration.ofDays(days))
        license.tick()
    }

    @Test
    fun newInstallHasThirtyTrialDaysAndFullAccess() {
        assertEquals(LicenseState(paywall = true, premium = false, daysLeft = 30, access = Access.FULL), license.state.value)
    }

    @Test
    fun trialRunOutLeavesExportOnly() {
        // After day 29 one day is left and access is still full. The 30th day brings daysLeft from
        // 30 to 0 and access down to export only.
        passDays(29)
        assertEquals(Access.FULL, license.state.value.access)
        passDays(1)
        assertEquals(0, license.state.value.daysLeft)
        assertEquals(Access.EXPORT_ONLY, license.state.value.access)
    }

    @Test
    fun wallClockLeftBehindGivesNoDaysBackAfterReboot() {
        // The wall clock stays put while 10 days elapse: to the trial it was set 10 days back.
        passDays(10)
        // 30 trial days minus the 10 that elapsed.
        assertEquals(20, license.state.value.daysLeft)
        // Writing a boot count of 1 is how the test marks a reboot for the instance built on the
        // next line.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // After the reboot elapsed time says nothing, and the wall clock is behind the mark kept.
        assertEquals(20, newApp(app).license.state.value.daysLeft)
    }

    @Test
    fun eachWarningComesOnce() {
        // Trace of the warning points: at 30 days left there is none. Day 25 gives 5, day 26 (4
        // left) gives none, day 27 gives 3, and day 29 gives 1.
        assertNull(license.takeTrialWarning())
        passDays(25)
        assertEquals(5, license.takeTrialWarning())
        assertNull(license.takeTrialWarning())
        passDays(1)
        assertNull(license.takeTrialWarning())
        passDays(1)
        assertEquals(3, license.takeTrialWarning())
        // A new instance over the same app also returns null at 3 days left, so the fact that this
        // warning was already taken outlives the LicenseManager that gave it.
        assertNull(newApp(app).license.takeTrialWarning())
        passDays(2)
        assertEquals(1, license.takeTrialWarning())
        assertNull(license.takeTrialWarning())
    }

    @Test
    fun paidPurchaseGrantsPremiumAndUnreadableCheckKeepsIt() = runBlocking<Unit> {
        // PaidStore answers every purchase as PAID at once. passDays(30) ends the trial first, so
        // the full access seen later can only come from the purchase.
        val store = PaidStore()
        RuStorePayClient.instance = RuStorePayClient(store)
        passDays(30)
        assertTrue(license.buy(Activity()) is BuyResult.Success)
        assertEquals(true to Access.FULL, license.state.value.let { it.premium to it.access })
        // From here getPurchases fails, so the sync and the restore that follow cannot read the
        // store.
        store.readable = false
        license.syncIfDue(true)
        // restore() returns null with the store unreadable, and neither it nor the forced sync
        // takes premium away.
        assertNull(license.restore())
        assertEquals(true to Access.FULL, license.state.value.let { it.premium to it.access })
        // The premium grant carries over to a new instance built with newApp.
        assertTrue(newApp(app).license.state.value.premium)
    }

    @Test
    fun unpaidStoreGrantsNothing() = runBlocking<Unit> {
        // No store is installed, so the default client is in use. The test expects buy to fail,
        // restore and price to give null, authorization not to open, and premium to stay false.
        assertTrue(license.buy(Activity()) is BuyResult.Failed)
        assertNull(license.restore())
        assertNull(license.billing.price())
        assertFalse(license.billing.openAuthorization(Activity()))
        assertFalse(license.state.value.premium)
    }
}

/** Test-only store where every purchase is paid at once. */
private class PaidStore : PurchaseInteractor {
    /**
     * Purchases made so far, in order; its size gives the next id, p1, p2 and so on.
     */
    private val bought = mutableListOf<ProductPurchase>()
    /**
     * When false, getPurchases fails its Task with the IllegalStateException thrown by check.
     * getPurchase and purchase keep working.
     */
    var readable = true

    /**
     * Ignores all three filters and returns a copy of every purchase made so far.
     */
    override fun getPurchases(productType: ProductType?, status: ProductPurchaseStatus?, productId: ProductId?) =
        Task<List<Purchase>> { check(readable) { "network down" }; bought.toList() }

    /**
     * first throws NoSuchElementException when no recorded purchase has the id.
     */
    override fun getPurchase(purchaseId: PurchaseId) = Task<Purchase> { bought.first { it.purchaseId == purchaseId } }

    override fun purchase(params: ProductPurchaseParams) = Task {
        // Each call records a new PAID non-consumable purchase under the next id, so buying twice
        // gives two entries, p1 and p2.
        val paid = ProductPurchase(PurchaseId("p${bought.size + 1}"), params.productId, ProductType.NON_CONSUMABLE_PRODUCT, ProductPurchaseStatus.PAID)
        bought += paid
        ProductPurchaseResult(paid.purchaseId, paid.productId, paid.productType)
    }
}
