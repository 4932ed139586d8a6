/*
 * Click callback that opens the bookmark dialog, passing the bookmark itself plus its URL and
 * title as separate starting values.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.db.BookmarkEntity

internal class BookmarkDialogAction(
    private val bookmark: BookmarkEntity,
    private val dialog: MutableState<BrowserDialog?>,
) : Function0<Unit> {
    override fun invoke() {
        setDialog(dialog, BrowserDialog.Bookmark(bookmark, bookmark.url, bookmark.title))
    }
}
