/*
 * Lists four plain outcome values: COMPLETE, UNSUPPORTED, INVALID_SITE and FAILED.
 */
package app.belnevex.vault.web

enum class SiteCleanupStatus { COMPLETE, UNSUPPORTED, INVALID_SITE, FAILED }
