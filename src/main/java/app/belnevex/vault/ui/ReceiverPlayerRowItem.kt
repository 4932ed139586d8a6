package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.belnevex.vault.remote.RemoteClient

/**
 * video, scope and client are fixed when built. state and selectedIndex stay live, so each invoke
 * sees their current values.
 */
class ReceiverPlayerRowItem(
    val video: RVideo,
    val state: MutableState<app.belnevex.vault.data.SetState>,
    val scope: RowScope,
    val client: RemoteClient,
    val selectedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() = receiverPlayerRowItem(video = video, state = state, scope = scope, client = client, selectedIndex = selectedIndex)
}
