/*
 * Immutable data class pairing a cleanup status with two nullable site strings.
 */
package app.belnevex.vault.web

data class SiteCleanupResult(
    val site: String?,
    val actualSite: String?,
    val status: SiteCleanupStatus
)
