package app.belnevex.vault.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * derived is read-only State, so this function can read it but never assign it. queue and history
 * are fixed when built; the Mutable states are written live.
 */
class ReceiverPlayerDismiss(
    val playing: MutableState<Boolean>,
    val paused: MutableState<Boolean>,
    val player: ExoPlayer,
    val ended: MutableState<Boolean>,
    val seeking: MutableState<Boolean>,
    val count: MutableIntState,
    val queue: List<RVideo>,
    val history: List<RVideo>,
    val timestamp: MutableLongState,
    val rank: MutableIntState,
    val label: MutableState<String?>,
    val derived: State<List<RVideo>>,
) : () -> Unit {
    override fun invoke() = receiverPlayerDismiss(playing = playing, paused = paused, player = player, ended = ended, seeking = seeking, count = count, queue = queue, history = history, timestamp = timestamp, rank = rank, label = label, derived = derived)
}
