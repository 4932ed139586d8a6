/*
 * Lists three plain values, DEFAULT, KEEP and FORGET, with no behaviour.
 */
package app.belnevex.vault.web

enum class SiteLoginMode { DEFAULT, KEEP, FORGET }
