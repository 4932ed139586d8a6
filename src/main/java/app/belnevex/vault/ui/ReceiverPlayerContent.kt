package app.belnevex.vault.ui

import androidx.compose.runtime.Composer
import app.belnevex.vault.remote.RemoteClient

/**
 * Invoked with a Composer and a changed bitmask, the shape Compose uses for composable content.
 * Every argument is fixed when this is built.
 */
class ReceiverPlayerContent(
    val client: RemoteClient,
    val list: List<RVideo>,
    val index: Int,
    val onSelect: (Int) -> Unit,
    val setList: List<RVideo>,
    val expanded: Boolean,
    val onDismiss: () -> Unit,
    val width: Int,
    val height: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = receiverPlayerContent(client = client, list = list, index = index, onSelect = onSelect, setList = setList, expanded = expanded, onDismiss = onDismiss, width = width, height = height, composer = composer, changed = changed)
}
