package app.belnevex.vault.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.belnevex.vault.App
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.EncryptedDataSource
import app.belnevex.vault.player.OviExtractors
import app.belnevex.vault.player.VideoQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun newPlayer(context: Context, factory: DataSource.Factory?, app: App): ExoPlayer {
    // Without a supplied factory, sources read through the vault-backed factory.
    val player = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(factory ?: EncryptedDataSource.Factory(app.vault), OviExtractors.factory()))
        .build()
    // False leaves audio focus unmanaged by the player.
    player.setAudioAttributes(
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        false,
    )
    player.setHandleAudioBecomingNoisy(true)
    return player
}

/** Loads segment [i] into [player], paused at the segment start, and resets that tile's label. */
private fun List<Segment>.loadSegment(players: Array<ExoPlayer>, segmentIndexes: IntArray, labels: SnapshotStateList<String>, uriFor: (String) -> Uri, player: ExoPlayer, i: Int) {
    val s = this[i]
    // A player missing from players gives -1, leaving indexes and labels unchanged.
    val t = players.indexOf(player)
    if (t >= 0) { segmentIndexes[t] = i; labels[t] = VideoQuality.label(0, 0) }
    player.playWhenReady = false
    player.setMediaItem(MediaItem.fromUri(uriFor(s.video.id)))
    player.seekTo(s.startMs)
    player.prepare()
}

/**
 * Takes the pending watch time and heat, then hands them to [onInfo] on a new thread or
 * writes them to the library (directly before a lock, otherwise in [scope]).
 */
private fun flushStats(
    ls: LongArray,
    heats: HashMap<Int, Long>,
    onInfo: ((String, Long, Map<Int, Long>) -> Unit)?,
    controller: LibraryController?,
    scope: CoroutineScope,
    vid: String,
    before: Boolean,
) {
    // Watch time and heat are taken and reset before anything else, so each amount is reported
    // once even when nothing is written afterwards.
    val watch = ls[0]; ls[0] = 0L
    // The copy is handed on, so later additions to heats cannot change what is reported.
    val snap = HashMap(heats); heats.clear()
    if (watch <= 0 && snap.isEmpty()) return
    if (onInfo != null) {
        // The callback runs on its own thread, never on the caller's.
        Thread { onInfo(vid, watch, snap) }.start()
        return
    }
    if (controller == null) return
    val upload = suspend {
        if (watch > 0) controller.addWatch(vid, watch)
        if (snap.isNotEmpty()) controller.addHeat(vid, snap)
    }
    // Before a lock the write goes through flushBeforeLock instead of a launched coroutine.
    if (before) controller.flushBeforeLock(vid, watch, snap, null)
    else scope.launch { upload() }
}

/**
 * Muting gives 0 whatever the stored volume.
 */
private fun volumeFor(muted: MutableState<Boolean>, volume: Float): Float = if (muted.value) 0f else volume
