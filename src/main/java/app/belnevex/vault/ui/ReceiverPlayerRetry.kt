package app.belnevex.vault.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverReconnect

/**
 * Has the same fields as ReceiverPlayerRetryAll; the two differ only in which function invoke
 * calls. retries, pending and attempt are live state.
 */
class ReceiverPlayerRetry(
    val items: List<RVideo>,
    val player: ExoPlayer,
    val reconnect: ReceiverReconnect,
    val fallback: ReceiverDecoderFallback,
    val retries: MutableIntState,
    val pending: MutableState<Set<String>>,
    val audioFallback: ReceiverAudioFallback,
    val trackSelector: DefaultTrackSelector,
    val lastError: MutableState<String?>,
    val active: MutableState<Boolean>,
    val attempt: MutableIntState,
) : () -> Unit {
    /**
     * The field fallback goes in as decoderFallback, keeping it apart from audioFallback, which
     * has its own type.
     */
    override fun invoke() = receiverPlayerRetry(items = items, player = player, reconnect = reconnect, decoderFallback = fallback, retries = retries, pending = pending, audioFallback = audioFallback, trackSelector = trackSelector, lastError = lastError, active = active, attempt = attempt)
}
