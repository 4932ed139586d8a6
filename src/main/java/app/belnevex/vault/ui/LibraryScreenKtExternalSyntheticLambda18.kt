package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.belnevex.vault.App

// List content of the library screen; the captured values are passed on to the content builder.
class LibraryScreenKtExternalSyntheticLambda18(
    private val state: State<*>,
    private val app: App,
    private val map: Map<*, *>,
    private val flag: Boolean,
    private val action: Function2<*, *, *>,
    private val mutableState: MutableState<*>,
    private val otherState: State<*>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Argument order must match listItems, with the scope last; the same captured values are
        // forwarded on every invocation.
        return listItems(state, app, map, flag, action, mutableState, otherState, scope)
    }
}
