/*
 * Data holder pairing a site string with its SiteAccessBlock reason.
 */
package app.belnevex.vault.web

data class BlockedBrowserSite(
    val site: String,
    val reason: SiteAccessBlock,
)
