package app.belnevex.vault.ui

import app.belnevex.vault.db.BookmarkEntity

/**
 * Which modal dialog is showing (or none), plus each open dialog's data.
 */
internal sealed interface BrowserDialog {
    object None : BrowserDialog
    object SitePrivacy : BrowserDialog
    object Downloads : BrowserDialog
    object Media : BrowserDialog
    object Log : BrowserDialog
    /**
     * url and title are carried apart from existing, which may be null, so the dialog always has
     * them.
     */
    data class Bookmark(val existing: BookmarkEntity?, val url: String, val title: String) : BrowserDialog
    data class Cleared(val complete: Boolean) : BrowserDialog
}
