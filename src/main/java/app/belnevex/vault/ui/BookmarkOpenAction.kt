/*
 * Click callback that sends the browser to a bookmark's URL by handing the shared holder, home
 * flag, address-dirty flag and address text to browserGo along with that URL.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.db.BookmarkEntity
import app.belnevex.vault.web.BrowserHolder

internal class BookmarkOpenAction(
    private val bookmark: BookmarkEntity,
    private val holder: BrowserHolder,
    private val home: MutableState<Boolean>,
    private val addressDirty: MutableState<Boolean>,
    private val address: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        browserGo(holder, home, addressDirty, address, bookmark.url)
    }
}
