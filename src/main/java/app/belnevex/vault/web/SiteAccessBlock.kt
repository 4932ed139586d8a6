/*
 * Lists three plain values, CLEANING, UNSUPPORTED and FAILED, with no behaviour.
 */
package app.belnevex.vault.web

enum class SiteAccessBlock { CLEANING, UNSUPPORTED, FAILED }
