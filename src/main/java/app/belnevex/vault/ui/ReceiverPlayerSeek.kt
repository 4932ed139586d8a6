package app.belnevex.vault.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * items and tracks are snapshots taken when built. visible, selectedIndex, position, count and
 * label are live state read and written on each invoke.
 */
class ReceiverPlayerSeek(
    val player: ExoPlayer,
    val visible: MutableState<List<RVideo>>,
    val selectedIndex: MutableIntState,
    val tracks: List<TrackPrefs>,
    val items: List<RVideo>,
    val position: MutableLongState,
    val count: MutableIntState,
    val label: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = receiverPlayerSeek(player = player, visible = visible, selectedIndex = selectedIndex, tracks = tracks, items = items, position = position, count = count, label = label)
}
