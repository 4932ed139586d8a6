/*
 * Click callback that switches to the tab at a fixed index and then shuts the tab list.
 */
package app.belnevex.vault.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.web.BrowserHolder

internal class SwitchTabAction(
    private val holder: BrowserHolder,
    private val index: Int,
    private val activity: FragmentActivity,
    private val web: MutableState<WebView?>,
    private val home: MutableState<Boolean>,
    private val addressDirty: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val tabsOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // When switchTo returns null, the view, home and address states stay as they are;
        // otherwise browserAdoptWeb gets the returned value with the extra true flag.
        holder.switchTo(index, activity)?.let {
            browserAdoptWeb(holder, web, home, addressDirty, address, it, true)
        }
        // This runs even when switchTo returns null, so the list still closes.
        writeOpen(tabsOpen, false)
    }
}
