/*
 * Reads one purchase, by id, from the manager's store backend.
 */
package app.belnevex.vault.license

internal class SnapshotDetail(
    private val manager: LicenseManager,
    private val id: String,
) {
    suspend operator fun invoke(): StorePurchase? = manager.billing.purchase(id)
}
