package app.belnevex.vault.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Same fields as ReceiverPlayerPositionReset. first and second are fixed lists; index, time and
 * step stay live.
 */
class ReceiverPlayerPosition(
    val player: ExoPlayer,
    val index: MutableIntState,
    val first: List<RVideo>,
    val second: List<RVideo>,
    val time: MutableLongState,
    val step: MutableIntState,
) : () -> Unit {
    override fun invoke() = receiverPlayerPosition(player = player, index = index, first = first, second = second, time = time, step = step)
}
