/*
 * Click callback that closes the tab at a fixed index through the holder.
 */
package app.belnevex.vault.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.web.BrowserHolder

internal class CloseTabAction(
    private val holder: BrowserHolder,
    private val index: Int,
    private val activity: FragmentActivity,
    private val web: MutableState<WebView?>,
    private val home: MutableState<Boolean>,
    private val addressDirty: MutableState<Boolean>,
    private val address: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // closeTab can return null, and then none of the view, home or address states change;
        // otherwise browserAdoptWeb receives the returned value along with those states.
        holder.closeTab(index, activity)?.let {
            browserAdoptWeb(holder, web, home, addressDirty, address, it)
        }
    }
}
