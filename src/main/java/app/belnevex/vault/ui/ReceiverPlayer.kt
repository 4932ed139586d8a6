/*
 * Plays a list of remote videos on a TV receiver through one ExoPlayer, with remote-key and tap
 * controls, an auto-hiding control bar, key-driven scrubbing and a video-quality dialog. RPlayer
 * builds a track selector, decoder selector and player for each session and keeps the player's
 * status in remembered state holders. Top-level helpers below receive those holders and change the
 * player and the state together. Almost every user action bumps the interaction counter, which
 * restarts the auto-hide timer. Watched time builds up in a one-element array sampled by a polling
 * loop and is sent to the client on a background thread through flush.
 */
package app.belnevex.vault.ui

import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.OviExtractors
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverCodecCompatibility
import app.belnevex.vault.player.ReceiverControls
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverPlayback
import app.belnevex.vault.player.ReceiverReconnect
import app.belnevex.vault.player.TvRemotePress
import app.belnevex.vault.remote.RemoteClient
import app.belnevex.vault.remote.RemoteDataSource
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.SeekParameters
import app.belnevex.vault.player.PlaybackActions

/**
 * Shows the player for list starting at startIndex. When segments is given, item i plays only the
 * clip segments[i]. numbersOf supplies an optional display title that is used in place of the
 * item's own title.
 */
@Composable
fun RPlayer(
    client: RemoteClient,
    list: List<RVideo>,
    startIndex: Int,
    numbersOf: (RVideo) -> String?,
    segments: List<Segment>? = null,
    autoSegments: Boolean = true,
    onClose: () -> Unit,
) {
    // An empty list closes from an effect instead of during composition, and no player or state is
    // created. Every later line can therefore index list without a size check.
    if (list.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val context = LocalContext.current
    val host = LocalView.current
    // Changes with any of the playback inputs, so the selector, decoders and player are rebuilt together.
    val session = remember(client, list, startIndex, segments, autoSegments) { Any() }
    // Keyed on session, so each new set of inputs gets a fresh selector, configured by
    // ReceiverCodecCompatibility before the player is built with it.
    val trackSelector = remember(session) {
        DefaultTrackSelector(context).also(ReceiverCodecCompatibility::configureSelector)
    }
    // This one instance goes to the renderers factory and also to the listener, togglePlay,
    // retryAudio and change, which reset it. Its state is shared by all of them.
    val codecSelector = remember(session) { ReceiverDecoderFallback() }
    // Decoder fallback is on, media is read through RemoteDataSource over client with
    // OviExtractors for parsing, and both seek increments are 10 s to match the "−10 с" and "+10
    // с" buttons.
    val exo = remember(session) {
        ExoPlayer.Builder(
            context,
            DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(codecSelector)
        )
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(RemoteDataSource.Factory(client), OviExtractors.factory())
            )
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()
            .also {
                // The second argument lets the player manage audio focus itself.
                it.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true,
                )
                // Playback pauses when audio output becomes noisy, such as when headphones are
                // unplugged.
                it.setHandleAudioBecomingNoisy(true)
            }
    }
    // Every holder is keyed on exo, so a rebuilt session starts from clean state. The start index
    // is clamped into the list, so startIndex 7 on a 3-item list gives 2 and -1 gives 0.
    val idx = remember(exo) { mutableIntStateOf(startIndex.coerceIn(list.indices)) }
    val overlay = remember(exo) { mutableStateOf(true) }
    // Only changes of this counter matter, not its value. The auto-hide effect is keyed on it, and
    // helpers receive it as their revisionState.
    val interaction = remember(exo) { mutableIntStateOf(0) }
    val isPlaying = remember(exo) { mutableStateOf(false) }
    val playWhenReady = remember(exo) { mutableStateOf(false) }
    val ended = remember(exo) { mutableStateOf(false) }
    val pos = remember(exo) { mutableLongStateOf(0L) }
    val durMs = remember(exo) { mutableLongStateOf(0L) }
    val error = remember(exo) { mutableStateOf<String?>(null) }
    val reconnect = remember(exo) { ReceiverReconnect() }
    // The wait in ms before re-preparing after an error, or null when no retry is pending.
    // retryCount is also an effect key, so a repeated equal wait still restarts the timer.
    val retryAfter = remember(exo) { mutableStateOf<Long?>(null) }
    val retryCount = remember(exo) { mutableIntStateOf(0) }
    val loading = remember(exo) { mutableStateOf(true) }
    val aspect = remember(exo) { mutableFloatStateOf(16f / 9f) }
    val quality = remember(exo) { mutableStateOf(ReceiverPlayback.quality(0, 0)) }
    val tracks = remember(exo) { mutableStateOf(Tracks.EMPTY) }
    val trackNote = remember(exo) { mutableStateOf<String?>(null) }
    val audioFallback = remember(exo) { ReceiverAudioFallback() }
    val audioError = remember(exo) { mutableStateOf<String?>(null) }
    val videoNote = remember(exo) { mutableStateOf<String?>(null) }
    val qualityDialog = remember(exo) { mutableStateOf(false) }
    // drag holds the slider value during a touch drag, and scrub holds the target in ms during a
    // key scrub. While either is non-null, the tick loop stops overwriting pos.
    val drag = remember(exo) { mutableStateOf<Float?>(null) }
    val scrub = remember(exo) { mutableStateOf<Long?>(null) }
    // The elapsedRealtime of the last scrub key, compared against the 400 ms timeout in the
    // scrub-ending effect.
    val lastScrub = remember(exo) { mutableLongStateOf(0L) }
    val wasPlaying = remember(exo) { mutableStateOf(false) }
    val keyDownAt = remember(exo) { mutableLongStateOf(0L) }
    // Every ReceiverPlayerControl entry gets a requester, so getValue on this map cannot miss.
    val controlFocus = remember(exo) { ReceiverPlayerControl.entries.associateWith { FocusRequester() } }
    val seekFocus = remember(exo) { FocusRequester() }
    val qualityFocus = remember(exo) { FocusRequester() }
    val seekFocused = remember(exo) { mutableStateOf(false) }
    val focusedControl = remember(exo) { mutableStateOf(ReceiverPlayerControl.PLAY) }
    val zone = remember(exo) { mutableStateOf(ReceiverControls.Zone.SEEK) }
    val rootFocus = remember(exo) { FocusRequester() }
    // Reset whenever the root loses focus, in the root Box's onFocusChanged.
    val handledDpad = remember(exo) { TvRemotePress() }
    // Milliseconds actually played since the last report.
    val watched = remember(exo) { longArrayOf(0L) }
    // The listener and the back handler live for the whole session, so they read onClose through
    // this holder and always call the latest lambda.
    val exitPlaybackState = rememberUpdatedState(onClose)
    val exitPlayback by exitPlaybackState
    // Recomputed on every recomposition from idx, so it follows item changes reported by the
    // player.
    val cur = list[idx.intValue]
    // Keyed on cur.id too, so the star resets to the new item's stored flag after an item change.
    val fav = remember(exo, cur.id) { mutableStateOf(cur.fav) }

    // The control to focus when returning to the buttons; falls back to PLAY when it is no longer shown.
    val returnControl = when (focusedControl.value) {
        // At index 0 the Previous button is hidden, so focus returns to PLAY instead.
        ReceiverPlayerControl.PREVIOUS ->
            if (idx.intValue > 0) focusedControl.value else ReceiverPlayerControl.PLAY
        ReceiverPlayerControl.NEXT ->
            if (idx.intValue < list.lastIndex) focusedControl.value else ReceiverPlayerControl.PLAY
        ReceiverPlayerControl.FAVORITE ->
            if (!cur.id.startsWith("g:")) focusedControl.value else ReceiverPlayerControl.PLAY
        else -> focusedControl.value
    }

    // The listener mirrors the player into the state above, schedules reconnects and the codec
    // fallbacks; on dispose pending watched time is flushed before the player is released.
    DisposableEffect(exo) {
        // One listener object receives all the holders it mirrors the player into, and is
        // registered on this player only.
        val listener = ReceiverPlayerListener(host, isPlaying, playWhenReady, exo, list, reconnect, codecSelector, idx, pos,
            watched, segments, client, error, scrub, zone, focusedControl, retryAfter, audioFallback, trackSelector,
            audioError, quality, trackNote, videoNote, durMs, autoSegments, ended, loading, exitPlaybackState, aspect,
            tracks, overlay, retryCount)
        exo.addListener(listener)
        ReceiverPlayerDisposable(exo, listener, host, idx, pos, watched, list, segments, client)
    }

    // The helpers below take the player's state holders; these bind them to this player.
    fun finishScrub() = finishScrub(exo, drag, scrub, idx, segments, list, pos, interaction, wasPlaying)
    fun togglePlay() = togglePlay(reconnect, codecSelector, exo, error, retryAfter, interaction)
    fun showControls() = showControls(exo, drag, scrub, idx, segments, list, pos, interaction, wasPlaying, zone, overlay)
    fun retryAudio() = retryAudio(reconnect, codecSelector, exo, retryAfter, error, audioFallback, trackSelector, audioError, interaction)
    fun change(delta: Int) = change(list, exo, reconnect, codecSelector, idx, retryAfter, audioFallback, trackSelector, audioError, error, interaction, delta)
    fun controlModifier(control: ReceiverPlayerControl) = controlModifier(controlFocus, seekFocus, focusedControl, zone, control)

    // Runs whenever a retry is scheduled. If the keys change during the delay, the coroutine is
    // cancelled and restarts with the new wait. After waiting it re-prepares only if the player is
    // still in error, because a user retry may already have cleared it.
    LaunchedEffect(exo, retryAfter.value, retryCount.intValue) {
        val wait = retryAfter.value ?: return@LaunchedEffect
        delay(wait)
        retryAfter.value = null
        if (exo.playerError != null) exo.prepare()
    }

    // One window for the whole list; segments become clipped items.
    LaunchedEffect(exo) {
        // The start position resumes the saved point only without segments, and only if it is more
        // than 5 s in and more than 5 s before the end. With dur 600_000, pos 3_000 starts at 0,
        // pos 120_000 at 120_000, and pos 597_000 at 0.
        exo.setMediaItems(
            list.mapIndexed { i, v ->
                MediaItem.Builder().setMediaId(v.id).setUri(RemoteClient.uriFor(v.id)).apply {
                    // Segment i clips item i. Items beyond the segments list play in full because
                    // of getOrNull.
                    segments?.getOrNull(i)?.let {
                        setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(it.startMs)
                                .setEndPositionMs(it.endMs)
                                .build()
                        )
                    }
                }.build()
            },
            idx.intValue,
            if (segments == null && cur.pos > 5_000 && cur.pos < cur.dur - 5_000) cur.pos else 0L
        )
        // With segments and autoSegments off, the current clip loops. In all other cases playback
        // moves on through the list.
        exo.repeatMode = if (segments != null && !autoSegments) Player.REPEAT_MODE_ONE
            else Player.REPEAT_MODE_OFF
        // Seeds the duration from metadata so the bar has a range before the player reports one.
        durMs.longValue = durationAt(segments, list, idx.intValue)
        exo.prepare()
        exo.play()
    }

    // Ticks the position, duration and quality, and reports watched time every ten ticks.
    LaunchedEffect(exo) {
        // n counts ticks and tick is the previous sample time. The first pass waits 500 ms.
        var n = 0 ; var tick = SystemClock.elapsedRealtime(); delay(500)
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // Time counts only while playing, and each gap is capped at 1 s. A 3 s stall of this
            // loop therefore adds 1_000 ms, not 3_000.
            if (exo.isPlaying) watched[0] += (now - tick).coerceIn(0, 1_000)
            tick = now
            // Position is frozen while the user drags or scrubs, so the bar keeps showing the
            // user's target.
            if (scrub.value == null && drag.value == null) pos.longValue = exo.currentPosition.coerceAtLeast(0)
            // Combines the player's reported duration with the clip or metadata length from
            // durationAt.
            durMs.longValue = ReceiverPlayback.duration(exo.duration, durationAt(segments, list, idx.intValue))
            // videoFormat is read only in the ready state; at other times the previous quality
            // label stays.
            if (exo.playbackState == Player.STATE_READY) {
                val format = exo.videoFormat
                quality.value = ReceiverPlayback.quality(format?.width ?: 0, format?.height ?: 0)
            }
            // Because of the prefix increment the first check happens at n == 10, which is about
            // every 5 s. An empty accumulator is never sent.
            if (++n % 10 == 0 && watched[0] > 0) flush(watched, list, segments, client, idx.intValue, pos.longValue)
            delay(500)
        }
    }

    // Ends a scrub once no scrub key has arrived for a while.
    LaunchedEffect(exo, scrub.value != null) {
        if (scrub.value == null) return@LaunchedEffect
        while (true) {
            delay(100)
            if (SystemClock.elapsedRealtime() - lastScrub.longValue > 400) finishScrub()
            // Also exits when a tap, Back or the slider has already finished the scrub.
            if (scrub.value == null) return@LaunchedEffect
        }
    }

    // Auto-hides the controls while playback runs undisturbed.
    LaunchedEffect(
        exo, overlay.value, interaction.intValue, isPlaying.value, drag.value,
        qualityDialog.value, error.value, videoNote.value
    ) {
        // Any key change cancels the pending delay, so each interaction grants another 6 s.
        // Controls stay visible while paused, dragging, in the dialog or when a message is shown.
        if (overlay.value && isPlaying.value && drag.value == null && !qualityDialog.value &&
            error.value == null && videoNote.value == null
        ) { delay(6_000) ; overlay.value = false }
    }
    // Moves focus to match the overlay and zone. Nothing happens while the dialog is open, so the
    // dialog keeps its focus.
    LaunchedEffect(exo, overlay.value, idx.intValue, zone.value, qualityDialog.value) {
        if (qualityDialog.value) return@LaunchedEffect
        // requestFocus throws when the requester is not attached, such as right after the overlay
        // appears, so failures are ignored.
        runCatching {
            if (!overlay.value) {
                rootFocus.requestFocus()
            } else {
                when (zone.value) {
                    ReceiverControls.Zone.SEEK -> seekFocus
                    ReceiverControls.Zone.BUTTONS -> controlFocus.getValue(returnControl)
                    ReceiverControls.Zone.QUALITY -> qualityFocus
                }.requestFocus()
            }
        }
    }

    // Back closes the dialog first, then finishes a scrub, then hides the overlay, and exits only
    // when none of those apply.
    BackHandler {
        rPlayerBack(qualityDialog, overlay, exo, drag, scrub, idx, segments, list, pos, interaction, wasPlaying, exitPlaybackState)
    }

    // The root holds focus while the overlay is hidden, so remote keys still reach
    // ReceiverKeyHandler.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onFocusChanged { if (!it.hasFocus) handledDpad.reset() }
            .onPreviewKeyEvent(ReceiverKeyHandler(handledDpad, exo, qualityDialog, overlay, drag, scrub, idx, segments, list,
                pos, interaction, wasPlaying, exitPlaybackState, zone, keyDownAt, lastScrub, reconnect, codecSelector, error,
                retryAfter, audioFallback, trackSelector, audioError))
            .focusable()
            .pointerInput(exo) {
                // A tap hides visible controls. Otherwise it calls showControls, which also
                // completes any pending scrub.
                detectTapGestures(onTap = {
                    if (overlay.value) overlay.value = false else showControls()
                    interaction.intValue++
                })
            }
    ) {
        // A new player recreates the SurfaceView, so the factory attaches the surface to that
        // player.
        key(exo) {
            AndroidView(
                factory = {
                    SurfaceView(it).apply {
                        // A secure surface keeps the video out of screenshots and non-secure
                        // displays.
                        setSecure(true)
                        exo.setVideoSurfaceView(this)
                    }
                },
                modifier = Modifier.align(Alignment.Center).aspectRatio(aspect.floatValue),
            )
        }
        // The spinner gives way to the error message once one is set.
        if (loading.value && error.value == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        // An error message takes priority over the video note.
        val message = error.value ?: videoNote.value
        if (message != null) {
            Text(
                message,
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.8f)
                    .background(Color(0x99000000))
                    .padding(20.dp),
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The bar also appears during a key scrub with the overlay hidden, so the target time is
        // visible. The button row still needs the overlay.
        if (overlay.value || scrub.value != null) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0x66000000))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The clip counter is 1-based, so index 0 of 5 reads "1/5".
                val prefix = if (segments != null) "Момент ${idx.intValue + 1}/${list.size} · " else ""
                Text(
                    prefix + (numbersOf(cur) ?: cur.title),
                    color = Color.White,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The retry-audio button appears only for an audio error, not for a track note.
                val note = audioError.value ?: trackNote.value
                if (note != null) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(note, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                        if (audioError.value != null) {
                            TvButton("Повторить звук", fontSize = 14, onClick = { retryAudio() })
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The shown time is the drag value, then the scrub target, then the live
                    // position.
                    val shown = drag.value?.toLong() ?: scrub.value ?: pos.longValue
                    Text(
                        LibraryLogic.formatDuration(shown) + " / " + LibraryLogic.formatDuration(durMs.longValue),
                        color = Color.White,
                    )
                    // The "Выбрать" suffix appears only when some video group has more than one
                    // track. The dialog opens either way.
                    val canPick = tracks.value.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 1 }
                    TvButton(
                        quality.value + if (canPick) " · Выбрать" else "",
                        Modifier
                            .focusProperties { down = seekFocus }
                            .onFocusChanged { if (it.isFocused) zone.value = ReceiverControls.Zone.QUALITY },
                        fontSize = 14,
                        focusRequester = qualityFocus,
                        onClick = { qualityDialog.value = true },
                    )
                }
                // The range floor is 1 ms, so the slider has a non-empty range while the duration
                // is 0. The value is then clamped into that range.
                val max = maxOf(1L, durMs.longValue).toFloat()
                val position = drag.value ?: scrub.value?.toFloat() ?: pos.longValue.toFloat()
                Slider(
                    value = position.coerceIn(0f, max),
                    onValueChange = {
                        if (drag.value == null) {
                            // Only the first drag event records the playing state and pauses.
                            // onValueChangeFinished resumes playback through finishScrub.
                            wasPlaying.value = exo.isPlaying
                            exo.pause()
                        }
                        drag.value = it
                        interaction.intValue++
                    },
                    modifier = Modifier
                        .focusRequester(seekFocus)
                        .focusProperties {
                            // Vertical focus order runs from the quality button to the seek bar to
                            // the button row, and down returns to the last shown button.
                            up = qualityFocus
                            down = controlFocus.getValue(returnControl)
                        }
                        .onFocusChanged {
                            seekFocused.value = it.isFocused
                            if (it.isFocused) zone.value = ReceiverControls.Zone.SEEK
                        }
                        .border(
                            2.dp,
                            if (seekFocused.value) Color.White else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        )
                        .padding(horizontal = 4.dp)
                        .semantics { contentDescription = "Перемотка" },
                    valueRange = 0f..max,
                    onValueChangeFinished = { finishScrub() },
                )
                // The hint follows the scrub state first and then the focused zone.
                val hint = if (scrub.value != null) {
                    "← / → — перемотка; отпусти для продолжения · ↓ — кнопки"
                } else {
                    when (zone.value) {
                        ReceiverControls.Zone.SEEK -> "← / → — перемотка · ↓ — кнопки · OK — пауза"
                        ReceiverControls.Zone.BUTTONS -> "← / → — выбор кнопки · ↑ — перемотка · OK — выбрать"
                        ReceiverControls.Zone.QUALITY -> "↓ — перемотка · OK — качество"
                    }
                }
                Text(hint, color = Color.White, fontSize = 12.sp)
                if (overlay.value) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (idx.intValue > 0) {
                            // Switching items clears the error, the fallbacks and any pending retry
                            // first. idx itself updates through onMediaItemTransition.
                            TvButton(
                                "Предыдущее",
                                controlModifier(ReceiverPlayerControl.PREVIOUS),
                                fontSize = 14,
                                onClick = { change(-1) },
                            )
                        }
                        // seekBack and seekForward use the 10 s increments set on the builder.
                        TvButton(
                            "\u221210 с",
                            controlModifier(ReceiverPlayerControl.REWIND),
                            fontSize = 14,
                            onClick = {
                                exo.seekBack()
                                interaction.intValue++
                            },
                        )
                        // In error the button becomes a retry. Otherwise it shows pause only while
                        // playback is requested and not ended.
                        val playLabel = when {
                            error.value != null -> "Повторить"
                            playWhenReady.value && !ended.value -> "Пауза"
                            else -> "Играть"
                        }
                        TvButton(
                            playLabel,
                            controlModifier(ReceiverPlayerControl.PLAY),
                            fontSize = 14,
                            onClick = { togglePlay() },
                        )
                        TvButton(
                            "+10 с",
                            controlModifier(ReceiverPlayerControl.FORWARD),
                            fontSize = 14,
                            onClick = {
                                exo.seekForward()
                                interaction.intValue++
                            },
                        )
                        if (idx.intValue < list.lastIndex) {
                            TvButton(
                                "Следующее",
                                controlModifier(ReceiverPlayerControl.NEXT),
                                fontSize = 14,
                                onClick = { change(1) },
                            )
                        }
                        // The star flips locally and in the list entry at once. The request runs
                        // on its own thread so the UI thread never waits on the network.
                        if (!cur.id.startsWith("g:")) {
                            TvButton(
                                if (fav.value) "★" else "☆",
                                controlModifier(ReceiverPlayerControl.FAVORITE),
                                fontSize = 17,
                                onClick = {
                                    fav.value = !fav.value
                                    // The list entry and the phone follow the star; a failed
                                    // request is ignored.
                                    cur.fav = fav.value
                                    val id = cur.id
                                    val on = fav.value
                                    Thread { runCatching { client.favorite(id, on) } }.start()
                                    interaction.intValue++
                                },
                            )
                        }
                        // Pushes the Close button to the far end of the row.
                        Spacer(Modifier.weight(1f))
                        TvButton(
                            "Закрыть",
                            controlModifier(ReceiverPlayerControl.CLOSE),
                            fontSize = 14,
                            onClick = { exitPlayback() },
                        )
                    }
                }
            }
        }
    }

    // The dialog leaves composition on close, so the focus effect runs again each time it opens
    // and lands on the first option.
    if (qualityDialog.value) {
        val first = remember(exo) { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
        AlertDialog(
            onDismissRequest = { qualityDialog.value = false },
            confirmButton = { TvButton("Закрыть", onClick = { qualityDialog.value = false }) },
            title = { Text("Качество") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Передаётся исходный файл с телефона без сжатия. Если в файле несколько " +
                            "видеодорожек, можно выбрать одну из поддерживаемых приставкой."
                    )
                    // Clears any manual video choice and asks the selector for the highest
                    // supported bitrate.
                    TvButton(
                        "Лучшее доступное",
                        focusRequester = first,
                        onClick = {
                            trackSelector.setParameters(
                                trackSelector.buildUponParameters()
                                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                    .setForceHighestSupportedBitrate(true)
                                    .build()
                            )
                            qualityDialog.value = false
                        },
                    )
                    // Lists only the tracks ReceiverCodecCompatibility accepts and marks the
                    // selected one. Choosing a track replaces any earlier video override.
                    tracks.value.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.forEach { group ->
                        for (i in 0 until group.length) {
                            val format = group.getTrackFormat(i)
                            if (ReceiverCodecCompatibility.isPlayable(group, i)) {
                                TvButton(
                                    "${format.width}×${format.height}" +
                                        if (group.isTrackSelected(i)) " · выбрано" else "",
                                    onClick = {
                                        trackSelector.setParameters(
                                            trackSelector.buildUponParameters()
                                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                                .build()
                                        )
                                        qualityDialog.value = false
                                    },
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Gives a button its requester and sends up-focus to the seek bar. Focusing a button records it as
 * the control to return to and sets the zone to BUTTONS, which feeds returnControl.
 */
private fun controlModifier(
    focusRequesters: Map<ReceiverPlayerControl, FocusRequester>,
    topFocusRequester: FocusRequester,
    focusedControlState: MutableState<ReceiverPlayerControl>,
    focusedZoneState: MutableState<ReceiverControls.Zone>,
    control: ReceiverPlayerControl
): Modifier = Modifier.focusRequester(focusRequesters.getValue(control))
    .focusProperties { up = topFocusRequester }
    .onFocusChanged {
        if (it.isFocused) {
            focusedControlState.value = control
            focusedZoneState.value = ReceiverControls.Zone.BUTTONS
        }
    }

/**
 * A clip's length is end minus start, floored at 0: start 12_000 and end 47_000 give 35_000, while
 * an end before the start gives 0. Without a segment, the item's own dur is used. index must be
 * valid for videos.
 */
internal fun durationAt(segments: List<Segment>?, videos: List<RVideo>, index: Int): Long {
    val segment = segments?.getOrNull(index)
    if (segment != null) return (segment.endMs - segment.startMs).coerceAtLeast(0L)
    return videos[index].dur
}

/**
 * Sends pending watched time for item i. The accumulator is always cleared first, so time for "g:"
 * items is dropped rather than carried over to the next item.
 */
internal fun flush(
    pendingMs: LongArray,
    videos: List<RVideo>,
    segments: List<Segment>?,
    client: RemoteClient,
    i: Int,
    positionMs: Long
) {
    val add = pendingMs[0]
    pendingMs[0] = 0L
    if (videos[i].id.startsWith("g:")) return
    // Clip positions are relative to the clip, so the segment start is added. A start of 60_000
    // with a position of 5_000 reports 65_000. Without segments the anchor is 0.
    val anchor = (if (segments != null) segments.getOrNull(i)?.startMs else 0L) ?: 0L
    val id = videos[i].id
    val off = positionMs + anchor
    val isFile = segments != null
    Thread { client.watch(id, off, add, isFile) }.start()
}

/**
 * Clamps the request against the known duration through ReceiverPlayback.position, then seeks.
 * Callers pass pos as lastSeekState, so the shown time jumps to the target before the next tick.
 */
internal fun seek(
    player: ExoPlayer,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    positionMs: Long
) {
    val playerDuration = player.duration
    val durationMs = ReceiverPlayback.duration(playerDuration, durationAt(segments, videos, indexState.intValue))
    val target = ReceiverPlayback.position(positionMs, durationMs)
    player.seekTo(target)
    lastSeekState.longValue = target
    revisionState.intValue++
}

/**
 * In error it drops any pending retry, resets both fallbacks, clears the message and re-prepares.
 * Otherwise it toggles through PlaybackActions. Both paths bump the revision.
 */
internal fun togglePlay(
    reconnect: ReceiverReconnect,
    fallback: ReceiverDecoderFallback,
    player: ExoPlayer,
    errorState: MutableState<String?>,
    resumeState: MutableState<Long?>,
    revisionState: MutableIntState
) {
    if (errorState.value != null) {
        resumeState.value = null
        reconnect.reset()
        errorState.value = null
        fallback.reset()
        player.prepare(); player.play()
    } else {
        PlaybackActions.toggle(player)
    }
    revisionState.intValue++
}

/**
 * Does nothing unless audio was turned off by the fallback. Otherwise it re-enables the audio
 * track type and clears the audio error.
 */
internal fun resetAudioFallback(
    fallback: ReceiverAudioFallback,
    selector: DefaultTrackSelector,
    audioErrorState: MutableState<String?>
) {
    if (!fallback.audioDisabled) return
    fallback.reset()
    audioErrorState.value = null
    selector.parameters = selector.buildUponParameters()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build()
}

/**
 * Clears pending retries and the error, then re-prepares at the current position. Audio is
 * re-enabled through the block passed to reprepareKeepingPosition.
 */
private fun retryAudio(
    reconnect: ReceiverReconnect,
    fallback: ReceiverDecoderFallback,
    player: ExoPlayer,
    resumeState: MutableState<Long?>,
    errorState: MutableState<String?>,
    audioFallback: ReceiverAudioFallback,
    selector: DefaultTrackSelector,
    audioErrorState: MutableState<String?>,
    revisionState: MutableIntState
) {
    resumeState.value = null
    reconnect.reset()
    errorState.value = null
    fallback.reset()
    ReceiverCodecCompatibility.reprepareKeepingPosition(player) {
        resetAudioFallback(audioFallback, selector, audioErrorState)
    }
    revisionState.intValue++
}

/**
 * Moves by delta items. An out-of-range target, such as -1 from index 0, returns with nothing
 * changed.
 */
internal fun change(
    videos: List<RVideo>,
    player: ExoPlayer,
    reconnect: ReceiverReconnect,
    fallback: ReceiverDecoderFallback,
    indexState: MutableIntState,
    resumeState: MutableState<Long?>,
    audioFallback: ReceiverAudioFallback,
    selector: DefaultTrackSelector,
    audioErrorState: MutableState<String?>,
    errorState: MutableState<String?>,
    revisionState: MutableIntState,
    delta: Int
) {
    val next = indexState.intValue + delta
    if (next !in videos.indices) return

    // Read before seeking: a player in error or idle must be prepared again to load the new item.
    val needsPrepare = player.playerError != null || player.playbackState == Player.STATE_IDLE
    resumeState.value = null
    reconnect.reset()
    fallback.reset()
    resetAudioFallback(audioFallback, selector, audioErrorState)
    // A new item always starts from its beginning, or from its clip start when clipped.
    player.seekTo(next, 0L)
    if (needsPrepare) player.prepare()
    player.play()
    errorState.value = null
    revisionState.intValue++
}

/**
 * Takes one key-scrub step of 10 s, or 30 s once speed reaches 12, in the sign of direction. From
 * a target of 50_000, direction -1 and speed 3 give 40_000, clamped to the duration.
 */
internal fun scrubStep(
    player: ExoPlayer,
    inputState: MutableLongState,
    stepState: MutableLongState,
    targetState: MutableState<Long?>,
    wasPlayingState: MutableState<Boolean>,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    direction: Int,
    speed: Int
) {
    val now = SystemClock.elapsedRealtime()
    // Repeated presses arriving faster than 180 ms only refresh the step time.
    if (speed > 0 && now - inputState.longValue < 180L) {
        stepState.longValue = now
        return
    }
    // The first step records whether playback was requested, pauses, and starts from the current
    // position.
    if (targetState.value == null) {
        wasPlayingState.value = player.playWhenReady; player.pause()
        val startMs = player.currentPosition; targetState.value = startMs
    }
    val stepMs = if (speed >= 12) 30_000 else 10_000
    val base = targetState.value ?: 0L
    val durationMs = ReceiverPlayback.duration(player.duration, durationAt(segments, videos, indexState.intValue))
    val target = ReceiverPlayback.position(base + stepMs * direction, durationMs)
    targetState.value = target
    stepState.longValue = now
    inputState.longValue = now
    // Nearest-keyframe seeks keep repeated steps fast. finishScrub switches back to exact seeks
    // for the final position.
    player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
    player.seekTo(target)
    lastSeekState.longValue = target
    revisionState.intValue++
}

/**
 * A drag target wins over a key-scrub target. Both are cleared before seeking so the tick loop
 * resumes updating pos. With neither set, only the clearing happens.
 */
internal fun finishScrub(
    player: ExoPlayer,
    fractionState: MutableState<Float?>,
    targetState: MutableState<Long?>,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    wasPlayingState: MutableState<Boolean>
) {
    val target = fractionState.value?.toLong() ?: targetState.value
    fractionState.value = null
    targetState.value = null
    if (target != null) {
        // The final seek is exact, and playback resumes only if it was running when the scrub
        // began.
        player.setSeekParameters(SeekParameters.EXACT)
        seek(player, indexState, segments, videos, lastSeekState, revisionState, target)
        if (wasPlayingState.value) player.play()
    }
}

/**
 * Completes any scrub before showing the controls with focus in initialZone. The revision bump
 * restarts the auto-hide timer.
 */
internal fun showControls(
    player: ExoPlayer,
    fractionState: MutableState<Float?>,
    targetState: MutableState<Long?>,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    wasPlayingState: MutableState<Boolean>,
    focusedZoneState: MutableState<ReceiverControls.Zone>,
    controlsVisibleState: MutableState<Boolean>,
    initialZone: ReceiverControls.Zone = ReceiverControls.Zone.SEEK,
) {
    finishScrub(
        player = player,
        fractionState = fractionState,
        targetState = targetState,
        indexState = indexState,
        segments = segments,
        videos = videos,
        lastSeekState = lastSeekState,
        revisionState = revisionState,
        wasPlayingState = wasPlayingState,
    )
    focusedZoneState.value = initialZone
    controlsVisibleState.value = true
    revisionState.intValue++
}

/**
 * Handles Back in priority order: dialog, active drag or scrub, visible overlay, and finally
 * leaving the player through the latest close callback.
 */
internal fun rPlayerBack(
    qualityDialog: MutableState<Boolean>,
    overlay: MutableState<Boolean>,
    player: ExoPlayer,
    drag: MutableState<Float?>,
    scrub: MutableState<Long?>,
    index: MutableIntState,
    segments: List<Segment>?,
    list: List<RVideo>,
    pos: MutableLongState,
    interaction: MutableIntState,
    wasPlaying: MutableState<Boolean>,
    exit: State<() -> Unit>,
) {
    when {
        qualityDialog.value -> qualityDialog.value = false
        drag.value != null || scrub.value != null -> finishScrub(player, drag, scrub, index, segments, list, pos, interaction, wasPlaying)
        overlay.value -> overlay.value = false
        else -> exit.value()
    }
}
