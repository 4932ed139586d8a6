package app.belnevex.vault.ui

import app.belnevex.vault.db.BookmarkEntity

/**
 * Which modal dialog is showing (or none), plus each open dialog's data.
 */
internal sealed interface BDlg {
    object None : BDlg
    object SitePrivacy : BDlg
    object Downloads : BDlg
    object Media : BDlg
    object Log : BDlg
    /**
     * url and title are carried apart from existing, which may be null, so the dialog always has
     * them.
     */
    data class Bookmark(val existing: BookmarkEntity?, val url: String, val title: String) : BDlg
    data class Cleared(val complete: Boolean) : BDlg
}
