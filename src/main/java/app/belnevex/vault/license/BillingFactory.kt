package app.belnevex.vault.license

import app.belnevex.vault.App

/** The store backend for the current flavor. */
object BillingFactory {
    /**
     * The app argument is not used, and each call builds a new RuStoreBilling.
     */
    fun create(app: App): Billing = RuStoreBilling()
}
