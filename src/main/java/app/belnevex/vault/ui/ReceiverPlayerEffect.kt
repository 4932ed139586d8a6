package app.belnevex.vault.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverReconnect
import app.belnevex.vault.remote.RemoteClient

/**
 * Body for a DisposableEffect: Compose runs invoke when the effect enters composition or its keys
 * change, and calls the returned result's onDispose before rerunning or leaving. tracks, subtitles
 * and autoPlay are captured once. bookmarks is held by reference, so later writes into that array
 * are seen. The Mutable states are read live.
 */
class ReceiverPlayerEffect(
    val player: ExoPlayer,
    val view: View,
    val visible: MutableState<List<RVideo>>,
    val hidden: MutableState<Set<String>>,
    val tracks: List<TrackPrefs>,
    val reconnect: ReceiverReconnect,
    val fallback: ReceiverDecoderFallback,
    val retryCount: MutableIntState,
    val lastPosition: MutableLongState,
    val bookmarks: LongArray,
    val subtitles: List<RSubtitle>,
    val client: RemoteClient,
    val loading: MutableState<Set<String>>,
    val buffering: MutableState<Set<String>>,
    val failed: MutableState<Set<String>>,
    val shown: MutableState<Set<String>>,
    val ready: MutableState<Set<String>>,
    val audioFallback: ReceiverAudioFallback,
    val trackSelector: DefaultTrackSelector,
    val speed: MutableState<Float>,
    val volume: MutableState<Float>,
    val muted: MutableState<Boolean>,
    val fullscreen: MutableState<Boolean>,
    val duration: MutableLongState,
    val autoPlay: Boolean,
    val progress: MutableState<Float>,
    val seeking: MutableState<Boolean>,
    val elapsed: State<Boolean?>,
    val rate: MutableFloatState,
    val offset: MutableState<Long?>,
    val focused: MutableState<Boolean>,
    val index: MutableIntState,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Arguments are passed by name, so reordering the parameters of receiverPlayerEffect cannot
     * swap the five MutableState<Set<String>> arguments.
     */
    override fun invoke(disposableEffectScope: DisposableEffectScope) = receiverPlayerEffect(player = player, view = view, visible = visible, hidden = hidden, tracks = tracks, reconnect = reconnect, fallback = fallback, retryCount = retryCount, lastPosition = lastPosition, bookmarks = bookmarks, subtitles = subtitles, client = client, loading = loading, buffering = buffering, failed = failed, shown = shown, ready = ready, audioFallback = audioFallback, trackSelector = trackSelector, speed = speed, volume = volume, muted = muted, fullscreen = fullscreen, duration = duration, autoPlay = autoPlay, progress = progress, seeking = seeking, elapsed = elapsed, rate = rate, offset = offset, focused = focused, index = index, disposableEffectScope = disposableEffectScope)
}
