package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.belnevex.vault.App

// Grid content of the library screen; the captured values are passed on to the content builder.
class LibraryScreenKtExternalSyntheticLambda17(
    private val state: State<*>,
    private val app: App,
    private val map: Map<*, *>,
    private val flag: Boolean,
    private val action: Function2<*, *, *>,
    private val mutableState: MutableState<*>,
    private val otherState: State<*>
) : (LazyGridScope) -> Unit {

    /**
     * Argument order must match gridItems, with the scope last; the same captured values are
     * forwarded on every invocation.
     */
    override fun invoke(scope: LazyGridScope) {
        return gridItems(state, app, map, flag, action, mutableState, otherState, scope)
    }
}
