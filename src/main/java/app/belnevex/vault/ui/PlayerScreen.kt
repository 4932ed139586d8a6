/*
 * Shows one vault video full screen in an ExoPlayer and records how it is watched. The screen runs
 * in two modes: plain playback, which can step through `list`, and segment mode, which plays
 * `segment` and reports plan steps through `onPlanStep`. Compose state written by player listeners
 * and a 300 ms polling loop drives the overlays, gestures and dialogs. Watch time, per-5 s heat
 * and the resume position collect in memory and go to `LibraryController` about every 5 s and
 * again on dispose. `gate` keeps playback off until the external-audio and loud-volume dialogs are
 * answered.
 */
package app.belnevex.vault.ui

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.belnevex.vault.App
import app.belnevex.vault.MainActivity
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.EncryptedDataSource
import app.belnevex.vault.player.MomentGestures
import app.belnevex.vault.player.OviExtractors
import app.belnevex.vault.player.PlaybackBrightness
import app.belnevex.vault.player.PlaybackOrientation
import app.belnevex.vault.player.PlaybackResume
import app.belnevex.vault.player.PlaybackVolumeChoice
import app.belnevex.vault.player.VideoQuality
import app.belnevex.vault.player.playbackVolumePercent
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// True when any output device that leaves the phone (Bluetooth, HDMI, USB, hearing aid) is attached.
internal fun externalAudioConnected(audio: AudioManager): Boolean {
    // The set is mutable because the hearing-aid type is added only on Android P and later; BLE
    // types are checked apart through `isBle`. Only output devices are queried, so a connected
    // microphone alone does not count.
    val external = mutableSetOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) external.add(AudioDeviceInfo.TYPE_HEARING_AID)
    return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in external || isBle(it.type) }
}

/**
 * The SDK check comes first so the BLE device-type constants, which exist from Android S, are
 * compared only on S and later; on older releases this always returns false.
 */
private fun isBle(type: Int): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)

// Formats a position for the on-screen time labels.
internal fun fmt(ms: Long): String = LibraryLogic.formatDuration(ms.coerceAtLeast(0))

/**
 * One composable owns the player for its whole time in composition: it builds and prepares it
 * once, attaches listeners and the audio-device callback in a DisposableEffect, and releases it on
 * dispose after queuing the final stats writes. Callbacks such as `onSelect`, `onPlanStep` and
 * `onBack` leave navigation to the caller.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun PlayerScreen(
    activity: FragmentActivity,
    app: App,
    ctrl: LibraryController,
    video: VideoEntity,
    list: List<VideoEntity> = emptyList(),
    onSelect: (VideoEntity) -> Unit = {},
    segment: Segment? = null,
    segmentCaption: String? = null,
    onPlanStep: (Int) -> Unit = {},
    autoAdvance: Boolean = true,
    onlyMomentStartMs: Long? = null,
    brightness: PlaybackBrightness,
    orientation: PlaybackOrientation,
    onBack: () -> Unit,
) {
    // `ctx`, `view` and `win` are read once per composition; `view` later carries keep-screen-on
    // and `win` gets FLAG_SECURE.
    val ctx = LocalContext.current
    val view = LocalView.current
    val win = activity.window
    val scope = rememberCoroutineScope()

    // 96 dp in pixels (288 px at density 3) gives the height of the bottom band where taps and
    // double-taps show the rotation button in segment mode.
    val audio = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val rotationTapBand = with(LocalDensity.current) { 96.dp.toPx() }
    var rotationVisible by remember { mutableStateOf(false) }
    var rotationTick by remember { mutableIntStateOf(0) }

    // Built once with no remember keys, so the same player instance lives until dispose. The start
    // position is chosen in order: segment start, then the moment start clamped to zero, then the
    // stored resume position passed through `PlaybackResume.position` when it is above zero; with
    // none of these, playback starts at 0.
    val player = remember {
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    EncryptedDataSource.Factory(app.vault),
                    OviExtractors.factory()
                )
            )
            .build().apply {
                // The `true` argument lets the player manage audio focus for media/movie usage,
                // and becoming-noisy handling pauses playback when output falls back from
                // headphones to the speaker.
                setAudioAttributes(
                    AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true
                )
                setHandleAudioBecomingNoisy(true)
                setMediaItem(MediaItem.fromUri(EncryptedDataSource.uriFor(video.id)))
                when {
                    segment != null -> seekTo(segment.startMs)
                    onlyMomentStartMs != null -> seekTo(onlyMomentStartMs.coerceAtLeast(0L))
                    video.positionMs > 0 -> seekTo(PlaybackResume.position(video.positionMs, video.durationMs))
                }
                prepare()
            }
    }

    // `idx` is -1 when the current video is not in `list`, which leaves both neighbours null;
    // `prev` also needs `idx > 0` so index 0 has no previous entry.
    val idx = list.indexOfFirst { it.id == video.id }
    val next = if (idx >= 0) list.getOrNull(idx + 1) else null
    val prev = if (idx > 0) list.getOrNull(idx - 1) else null

    // Moments arrive as a Flow starting from an empty list, so the moments dialog first shows the
    // empty text until the first emission.
    val moments by ctrl.moments(video.id).collectAsState(emptyList())
    var momentsDlg by remember { mutableStateOf(false) }
    var trashDlg by remember { mutableStateOf(false) }
    // Keyed by `video.id`, so a different video restarts from the mute-by-default setting and its
    // own favourite flag.
    var muted by remember(video.id) { mutableStateOf(app.settings.muteByDefault) }
    var fav by remember(video.id) { mutableStateOf(video.favorite) }
    // Re-runs whenever `muted` flips, so the mute button only toggles state and this effect
    // applies the volume.
    LaunchedEffect(player, muted) { player.volume = if (muted) 0f else 1f }

    var isPlaying by remember { mutableStateOf(false) }
    var playRequested by remember { mutableStateOf(false) }
    var ended by remember { mutableStateOf(false) }
    // Seeded from the same sources as the initial seek so the time label has a value before the
    // first poll overwrites it with `player.currentPosition`.
    var position by remember { mutableLongStateOf(segment?.startMs ?: onlyMomentStartMs ?: video.positionMs) }
    // Watch time per 5 s bucket of the video, flushed together with watch time.
    val heat = remember { HashMap<Int, Long>() }
    // Set by every automatic path that calls `onPlanStep(1)` and never cleared here, so
    // end-of-state, the polling loop, taps and `resumeMoment` together report at most one forward
    // step.
    var planAdvanced by remember { mutableStateOf(false) }
    // Stays false until the first frame is drawn; segment mode keeps the black dim overlay up
    // until then.
    var rendered by remember { mutableStateOf(false) }
    // Starts from the stored duration and is replaced by the player's duration once it is known,
    // by the polling loop.
    var duration by remember { mutableLongStateOf(video.durationMs) }
    var speed by remember { mutableFloatStateOf(1f) }
    var controls by remember { mutableStateOf(true) }
    var momentMenu by remember { mutableStateOf(false) }
    // Only meaningful in segment mode: a user pause there blocks `playWhenReady`, auto-advance and
    // the end-of-segment loop.
    var userPaused by remember { mutableStateOf(false) }
    // Bumped on each interaction; as a key of the auto-hide effect it restarts the 2.5 s timer.
    var touchTick by remember { mutableIntStateOf(0) }
    var hud by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // While dragging, the slider and the time label show `dragMs` instead of the polled
    // `position`, and heat is not counted.
    var dragging by remember { mutableStateOf(false) }
    var dragMs by remember { mutableFloatStateOf(0f) }
    var resumeAfterDrag by remember { mutableStateOf(false) }
    // Time of the last seek sent during a scrub, used to throttle seeks to one per 150 ms.
    var lastScrubSeek by remember { mutableLongStateOf(0L) }
    // Falls back to 16:9 when the stored size is missing; the player's size callback later
    // replaces it.
    var aspect by remember {
        mutableFloatStateOf(
            if (video.width > 0 && video.height > 0) video.width.toFloat() / video.height else 16f / 9f
        )
    }
    var quality by remember { mutableStateOf(VideoQuality.label(0, 0)) }

    val warnVol = app.settings.volumeWarnPercent
    // External audio takes precedence over loud volume on entry; a loud volume is still caught
    // after the external dialog is confirmed, since that dialog rechecks the volume.
    var gate by remember {
        mutableStateOf(
            when {
                externalAudioConnected(audio) -> Gate.EXTERNAL
                playbackVolumePercent(audio) > warnVol -> Gate.VOLUME
                else -> Gate.NONE
            }
        )
    }

    // Called from the moment menu and the play button in segment mode. Once the segment end is
    // reached, auto mode reports one plan step and returns without playing, while manual mode
    // rewinds to the segment start; playback resumes only when no gate dialog is up.
    fun resumeMoment() {
        momentMenu = false
        userPaused = false
        if (segment != null && player.currentPosition >= segment.endMs) {
            if (autoAdvance) {
                if (!planAdvanced) {
                    planAdvanced = true
                    onPlanStep(1)
                }
                return
            }
            player.seekTo(segment.startMs)
        }
        if (gate == Gate.NONE) player.play()
    }

    // Closes the menu but keeps `userPaused`, so playback stays held and the controls become
    // visible.
    fun leaveMomentPaused() {
        momentMenu = false
        controls = true
    }

    // In segment mode Back opens the moment menu instead of leaving; only plain playback calls
    // `onBack` directly.
    BackHandler {
        if (segment != null) {
            controls = false
            momentMenu = true
        } else onBack()
    }

    // The single place `playWhenReady` follows the gate: any open gate dialog, or a user pause in
    // segment mode, keeps it false, and clearing them starts playback.
    LaunchedEffect(gate, userPaused) {
        player.playWhenReady = gate == Gate.NONE && (segment == null || !userPaused)
    }

    // A one-element array so the polling loop and `onDispose` share one mutable counter of watched
    // milliseconds without recomposition.
    val watch = remember { longArrayOf(0L) }
    LaunchedEffect(isPlaying) { app.session.keepUnlocked = isPlaying }

    // Keyed on Unit, so the listener, the audio-device callback and FLAG_SECURE are set up once,
    // and teardown runs only when the screen leaves composition.
    DisposableEffect(Unit) {
        win.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            // Tracks the requested play state rather than actual playback, so the play/pause icon
            // flips at once even while buffering.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playRequested = playWhenReady
            }

            override fun onRenderedFirstFrame() {
                rendered = true
            }

            // Ignores zero sizes reported before a video track is known; the ratio includes pixel
            // aspect, for example 1920 x 1080 with ratio 1.0 gives about 1.78.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    quality = VideoQuality.label(videoSize.width, videoSize.height)
                }
            }

            override fun onPlayerError(e: PlaybackException) {
                error = "Не удалось воспроизвести видео"
            }

            // `ended` is cleared on every other state, so a seek after the end turns the play
            // button back into a pause button.
            override fun onPlaybackStateChanged(state: Int) {
                ended = state == Player.STATE_ENDED
                if (state != Player.STATE_ENDED) return
                // In segment mode the end of the file counts as the end of the step unless the
                // user paused; in plain mode the resume position is reset to 0 and the next list
                // entry opens when auto-advance is on.
                if (segment != null) {
                    if (autoAdvance && !userPaused && !planAdvanced) {
                        planAdvanced = true
                        onPlanStep(1)
                    }
                } else {
                    scope.launch { ctrl.savePosition(video.id, 0L) }
                    if (autoAdvance && next != null) onSelect(next)
                }
            }
        }
        player.addListener(listener)
        // A speaker or headset attached mid-playback holds playback behind the gate again.
        val devices = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                // Only raises the gate from NONE, so an open volume dialog is not replaced;
                // removed devices never clear it.
                if (gate == Gate.NONE && externalAudioConnected(audio)) gate = Gate.EXTERNAL
            }
        }
        audio.registerAudioDeviceCallback(devices, null)
        // Teardown order matters: callbacks are removed first so no state changes arrive during
        // cleanup, and the position is read before `release()`.
        onDispose {
            audio.unregisterAudioDeviceCallback(devices)
            player.removeListener(listener)
            // Counters are copied and cleared synchronously so nothing recorded up to here is lost
            // or counted twice by a flush still in flight.
            val watched = watch[0]
            watch[0] = 0L
            val snapshot = HashMap(heat)
            heat.clear()
            val pos = player.currentPosition
            // NonCancellable replaces the job of the screen's scope, so the final watch, heat and
            // position writes are not tied to a scope that ends with this composition.
            scope.launch(NonCancellable) {
                if (watched > 0L) ctrl.addWatch(video.id, watched)
                if (snapshot.isNotEmpty()) ctrl.addHeat(video.id, snapshot)
                // Segment playback never stores a resume position, so a segment does not move
                // where the full video resumes.
                if (segment == null) ctrl.savePosition(video.id, pos)
            }
            view.keepScreenOn = false
            app.session.keepUnlocked = false
            player.release()
        }
    }

    // The screen stays on only while the player is actually playing.
    LaunchedEffect(isPlaying) { view.keepScreenOn = isPlaying }

    // Polls every 300 ms until the composition leaves. `dt` is clamped to 0..1000 ms, so a stalled
    // or resumed loop adds at most one second.
    LaunchedEffect(Unit) {
        var last = SystemClock.elapsedRealtime()
        var ticks = 0
        while (true) {
            delay(300)
            val now = SystemClock.elapsedRealtime()
            val dt = (now - last).coerceIn(0L, 1000L)
            if (isPlaying) {
                watch[0] += dt
                if (!dragging) {
                    // Heat is bucketed per 5 s of video time: position 12 345 ms goes to bucket 2.
                    val bucket = (player.currentPosition / 5_000L).toInt()
                    heat[bucket] = (heat[bucket] ?: 0L) + dt
                }
            }
            position = player.currentPosition
            // In manual segment mode the segment loops back to its start; in auto mode reaching
            // the end reports one plan step. Both are skipped while the user has paused.
            if (segment != null && !userPaused && !autoAdvance && position >= segment.endMs) {
                player.seekTo(segment.startMs)
            } else if (segment != null && !userPaused && !planAdvanced && position >= segment.endMs) {
                // One hook per step.
                planAdvanced = true
                onPlanStep(1)
            }
            // `C.TIME_UNSET` is skipped so the last known duration stays on screen until the
            // player reports one.
            player.duration.takeIf { it != C.TIME_UNSET }?.let { duration = it }
            ticks++
            // Roughly every 5 s: flush watch time, heat and the resume position.
            if (ticks % 17 == 0) {
                // 17 ticks of 300 ms is about 5.1 s between flushes; heat is copied and cleared
                // here before being sent, like the teardown flush.
                val watched = watch[0]
                watch[0] = 0L
                ctrl.addWatch(video.id, watched)
                if (heat.isNotEmpty()) {
                    val snapshot = HashMap(heat)
                    heat.clear()
                    ctrl.addHeat(video.id, snapshot)
                }
                // Saves the resume position only while playing in plain mode, so a paused video
                // keeps the last position saved during playback.
                if (isPlaying && segment == null) ctrl.savePosition(video.id, position)
            }
            last = now
        }
    }

    // Hides the controls 2.5 s after they appear while playing; any change of `touchTick` restarts
    // the wait, and pausing keeps them shown.
    LaunchedEffect(controls, isPlaying, touchTick) {
        if (controls && isPlaying) {
            delay(2500)
            controls = false
        }
    }
    // Each new HUD text restarts the effect, so the latest message shows for a full 800 ms.
    LaunchedEffect(hud) {
        if (hud != null) {
            delay(800)
            hud = null
        }
    }
    // Hides the rotation button 3.5 s after the last bottom-band tap or rotation, since each one
    // bumps `rotationTick`.
    LaunchedEffect(rotationTick) {
        if (rotationVisible) {
            delay(3_500)
            rotationVisible = false
        }
    }

    // Seeded from `brightness.current()` at the start of every drag, so 0.5 is only a placeholder
    // until then.
    var brightLevel by remember { mutableFloatStateOf(0.5f) }

    // Two pointer-input layers share the root box: taps and double-taps in one, vertical
    // brightness drags in the other.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(rotationTapBand) {
                // A double-tap in the bottom band during segment playback shows the rotation
                // button; any other double-tap seeks 10 s by screen half.
                detectTapGestures(
                    onDoubleTap = { offset ->
                        if (segment != null && MomentGestures.isBottomTap(offset.y, size.height, rotationTapBand)) {
                            rotationVisible = true
                            rotationTick++
                        } else {
                            // The right half seeks forward; the result is clamped to 0..duration,
                            // so a backward jump at 5 s lands on 0.
                            val forward = offset.x > size.width / 2
                            player.seekTo(
                                (player.currentPosition + if (forward) 10_000 else -10_000)
                                    .coerceIn(0L, maxOf(duration, 0L))
                            )
                            hud = if (forward) "+10 с" else "−10 с"
                        }
                    },
                    onTap = { offset ->
                        val action = if (segment == null) MomentGestures.Action.TOGGLE_CONTROLS
                        else MomentGestures.tap(
                            if (autoAdvance) MomentGestures.Mode.AUTO else MomentGestures.Mode.MANUAL_PANEL,
                            offset.x,
                            offset.y,
                            size.width,
                            size.height,
                            rotationTapBand
                        )
                        if (action == MomentGestures.Action.SHOW_ROTATION) {
                            // Outside the rotation band, a tap in auto segment mode reports one
                            // step forward unless paused, while plain and manual segment playback
                            // toggle the controls; the `MomentGestures` action is used only to
                            // detect the rotation band.
                            rotationVisible = true
                            rotationTick++
                        } else if (segment != null && autoAdvance) {
                            if (!userPaused && !planAdvanced) {
                                planAdvanced = true
                                onPlanStep(1)
                            }
                        } else {
                            controls = !controls
                            touchTick++
                        }
                    },
                )
            }
            .pointerInput(Unit) {
                // Brightness follows vertical drags that start away from the top and bottom edges.
                var active = false
                // Drags starting in the top or bottom 18% of the height are ignored, so they don't
                // start a brightness change.
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        active = offset.y > size.height * 0.18f && offset.y < size.height * 0.82f
                        brightLevel = brightness.current()
                    },
                    onVerticalDrag = { change, dragAmount ->
                        if (active) {
                            change.consume()
                            // Dragging up raises brightness: 100 px up on a 1000 px view adds
                            // 0.13. The level is clamped to 0.02..1 so the screen never goes fully
                            // dark.
                            val delta = -dragAmount / size.height * 1.3f
                            brightLevel = (brightLevel + delta).coerceIn(0.02f, 1f)
                            brightness.set(brightLevel)
                            hud = "Яркость ${(brightLevel * 100).roundToInt()}%"
                        }
                    },
                )
            },
    ) {
        // The player renders into this SurfaceView, and `setSecure(true)` marks its content
        // secure; the aspect ratio is recomputed when the video size changes.
        AndroidView(
            factory = { c -> SurfaceView(c).apply { setSecure(true); player.setVideoSurfaceView(this) } },
            modifier = Modifier.align(Alignment.Center).aspectRatio(aspect)
        )

        if (segment != null) {
            // In segment mode the screen stays black until the first frame and, in auto mode,
            // fades to black during the last 450 ms of the segment, animated over 420 ms.
            val dim by animateFloatAsState(
                if (rendered && (!autoAdvance || position < segment.endMs - 450)) 0f else 1f,
                tween(420),
                label = "dim"
            )
            // The overlay is dropped once the animated alpha falls to 0.01 or below, so a nearly
            // clear layer is not drawn.
            if (dim > 0.01f) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dim)))
            }
        }

        hud?.let {
            Text(
                it,
                Modifier.align(Alignment.Center)
                    .background(Color(0x99000000))
                    .padding(16.dp, 8.dp),
                color = Color.White,
                fontSize = 22.sp
            )
        }

        // A playback error only shows this text; playback is not retried.
        error?.let {
            Text(
                it,
                Modifier.align(Alignment.Center).padding(32.dp),
                color = Color.White,
                textAlign = TextAlign.Center
            )
        }

        // The top bar and the bottom panel appear and hide together with `controls`.
        if (controls) {
            Row(
                Modifier.align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Color(0x66000000))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NavigationBackButton(onBack, tint = Color.White)
                // The segment caption replaces the title in segment mode; the time label follows
                // the scrub position while dragging.
                PhonePlayerHeading(
                    segmentCaption ?: video.title,
                    fmt(if (dragging) dragMs.toLong() else position) + " / " + fmt(duration),
                    Modifier.weight(1f)
                )
                // Outside `MainActivity` the session is locked instead.
                TextButton(
                    onClick = {
                        val main = activity as? MainActivity
                        if (main != null) main.quickExit() else app.session.lock()
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Text("✕", color = Color.White)
                }
            }

            Column(
                Modifier.align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0x66000000))
                    .padding(8.dp)
            ) {
                // Hidden and disabled during a scrub so a seek cannot be paired with a step or
                // list change.
                Row(
                    Modifier.fillMaxWidth()
                        .padding(bottom = 16.dp)
                        .alpha(if (dragging) 0f else 1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Manual segment mode steps the plan back and forth; otherwise list navigation
                    // appears only with more than one entry, dimmed to 30% at either end.
                    if (segment != null && !autoAdvance) {
                        TextButton(onClick = { onPlanStep(-1) }, enabled = !dragging) {
                            PlayerIcon(Ico.PREV, Color.White, 24.dp)
                        }
                    } else if (list.size > 1) {
                        TextButton(onClick = { if (prev != null) onSelect(prev) }, enabled = prev != null) {
                            PlayerIcon(Ico.PREV, Color.White.copy(alpha = if (prev != null) 1f else 0.3f), 24.dp)
                        }
                    }
                    // Hidden in auto segment mode, where taps drive playback instead.
                    if (segment == null || !autoAdvance) {
                        TextButton(
                            onClick = {
                                if (segment != null && userPaused) {
                                    // Resolves the moment pause first, so the segment-end and gate
                                    // rules in `resumeMoment` apply.
                                    resumeMoment()
                                } else if (player.playWhenReady && !ended) {
                                    player.pause()
                                    if (segment != null) userPaused = true
                                } else {
                                    // After the end, play restarts from the segment start, or 0 in
                                    // plain mode; playback starts only with the gate clear.
                                    if (ended) player.seekTo(segment?.startMs ?: 0L)
                                    if (gate == Gate.NONE) player.play()
                                }
                                touchTick++
                            },
                            enabled = !dragging
                        ) {
                            PlayerIcon(if (playRequested && !ended) Ico.PAUSE else Ico.PLAY, Color.White, 38.dp)
                        }
                    }
                    if (segment != null && !autoAdvance) {
                        TextButton(onClick = { onPlanStep(1) }, enabled = !dragging) {
                            PlayerIcon(Ico.NEXT, Color.White, 24.dp)
                        }
                    } else if (list.size > 1) {
                        TextButton(onClick = { if (next != null) onSelect(next) }, enabled = next != null) {
                            PlayerIcon(Ico.NEXT, Color.White.copy(alpha = if (next != null) 1f else 0.3f), 24.dp)
                        }
                    }
                }

                // The range is at least 0..1 so a zero duration still gives a valid slider.
                Slider(
                    value = if (dragging) dragMs else position.toFloat(),
                    onValueChange = { f ->
                        if (!dragging) {
                            // The first change of a drag remembers whether playback was requested
                            // and pauses; later changes keep that first value.
                            resumeAfterDrag = player.playWhenReady
                            player.pause()
                        }
                        dragging = true
                        dragMs = f
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastScrubSeek >= 150L) {
                            // Live seeks are throttled to one per 150 ms; the release always seeks
                            // to the final value and resumes only if playback was requested
                            // before, no gate is up and no moment pause holds it.
                            lastScrubSeek = now
                            player.seekTo(f.toLong())
                        }
                        touchTick++
                    },
                    valueRange = 0f..maxOf(duration, 1L).toFloat(),
                    onValueChangeFinished = {
                        player.seekTo(dragMs.toLong())
                        if (resumeAfterDrag && gate == Gate.NONE && (segment == null || !userPaused)) player.play()
                        resumeAfterDrag = false
                        dragging = false
                    }
                )

                // `quality` comes from the decoded video size, so it reads as the 0 x 0 label
                // until the player reports a size.
                PhonePlayerFooter(quality) {
                    TextButton(
                        onClick = {
                            muted = !muted
                            touchTick++
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text(if (muted) "Без звука" else "Звук", color = Color.White)
                    }
                    // The star flips at once and the stored favourite flag is written in the
                    // background.
                    TextButton(
                        onClick = {
                            fav = !fav
                            scope.launch { ctrl.setFavorite(listOf(video.id), fav) }
                            hud = if (fav) "Добавлено в избранное" else "Убрано из избранного"
                            touchTick++
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text(if (fav) "★" else "☆", color = Color.White)
                    }
                    TextButton(
                        onClick = {
                            trashDlg = true
                            touchTick++
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text("В корзину", color = Color.White)
                    }
                    TextButton(
                        onClick = {
                            momentsDlg = true
                            touchTick++
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text("Метки", color = Color.White)
                    }
                    // Speeds cycle in order and wrap: from 1x to 1.25x, and from 2x back to 0.5x;
                    // a speed not in the list also wraps to 0.5x.
                    TextButton(
                        onClick = {
                            val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                            speed = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
                            player.setPlaybackSpeed(speed)
                            touchTick++
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text("${speed}x", color = Color.White)
                    }
                    // Rotation is left to `orientation.toggle()`.
                    TextButton(
                        onClick = {
                            orientation.toggle()
                            touchTick++
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text("Поворот", color = Color.White)
                    }
                }
            }
        }

        // The floating rotation button appears only in segment mode with controls hidden; rotating
        // bumps `rotationTick`, which restarts its 3.5 s hide timer.
        if (segment != null && !controls && rotationVisible) {
            PlaybackRotationButton(
                Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(8.dp),
                {
                    orientation.toggle()
                    rotationTick++
                }
            )
        }

        // Opening the moment menu pauses playback and sets `userPaused`, so the gate effect keeps
        // `playWhenReady` false.
        if (segment != null && !controls && !momentMenu) {
            MomentMenuButton(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 8.dp),
                {
                    player.pause()
                    userPaused = true
                    momentMenu = true
                }
            )
        }
    }

    if (segment != null && momentMenu) {
        // Resume, stay paused, or leave the screen; leaving closes the menu before `onBack`.
        MomentControlMenu(::resumeMoment, ::leaveMomentPaused) {
            momentMenu = false
            onBack()
        }
    }

    // Confirming pauses, moves the video to the trash in the background, and opens the next list
    // entry in plain mode or leaves the screen otherwise.
    if (trashDlg) {
        AlertDialog(
            onDismissRequest = { trashDlg = false },
            confirmButton = {
                TextButton(onClick = {
                    trashDlg = false
                    player.pause()
                    scope.launch { ctrl.delete(listOf(video.id)) }
                    if (segment == null && next != null) onSelect(next) else onBack()
                }) {
                    Text("В корзину")
                }
            },
            dismissButton = { TextButton(onClick = { trashDlg = false }) { Text("Отмена") } },
            title = { Text("Удалить видео?") },
            text = {
                Text("«${video.title}» уйдёт в корзину. Восстановить можно в течение 30 дней: Меню → Корзина.")
            }
        )
    }

    // Adding a moment uses the position read at the tap, so the HUD and the saved label show the
    // same time.
    if (momentsDlg) {
        AlertDialog(
            onDismissRequest = { momentsDlg = false },
            confirmButton = { TextButton(onClick = { momentsDlg = false }) { Text("Закрыть") } },
            dismissButton = {
                TextButton(onClick = {
                    val pos = player.currentPosition
                    scope.launch { addMomentLabel(ctrl, video, pos) }
                    hud = "Метка добавлена: " + fmt(pos)
                }) {
                    Text("Отметить момент")
                }
            },
            title = { Text("Метки") },
            text = {
                if (moments.isEmpty()) {
                    Text("Меток пока нет. Нажми «Отметить момент», чтобы запомнить место в видео.")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        moments.forEach { m ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Tapping a moment seeks to it and closes the dialog; the ✕ button
                                // removes it, and the list updates from the moments flow.
                                TextButton(
                                    onClick = { player.seekTo(m.positionMs); momentsDlg = false },
                                    modifier = Modifier.weight(1f)
                                ) {
                                    MomentLabel(m)
                                }
                                TextButton(
                                    onClick = { scope.launch { deleteMomentAction(ctrl, m) } },
                                    contentPadding = PaddingValues(horizontal = 10.dp)
                                ) {
                                    Text("✕")
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    // The gate dialogs show one at a time; while either is up, playback stays held by the gate
    // effect.
    when (gate) {
        // An outside tap or Back does nothing, so the user must either continue or leave;
        // continuing moves on to the volume dialog if the volume is still above the warning level.
        Gate.EXTERNAL -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    gate = if (playbackVolumePercent(audio) > warnVol) Gate.VOLUME else Gate.NONE
                }) {
                    Text("Продолжить")
                }
            },
            dismissButton = { TextButton(onClick = onBack) { Text("Назад") } },
            title = { Text("Внешнее аудио") },
            text = { Text("Звук пойдёт на подключённое устройство.") }
        )
        // Any choice clears the gate. Silent mutes at once; reduced sets the music stream to a
        // third of its maximum without showing the system volume UI, for example 15 steps gives 5;
        // any other choice leaves the volume as it is.
        Gate.VOLUME -> LoudVolumeDialog(playbackVolumePercent(audio)) { choice ->
            when (choice) {
                PlaybackVolumeChoice.SILENT -> {
                    muted = true
                    player.volume = 0f
                }
                PlaybackVolumeChoice.REDUCED -> audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3,
                    0
                )
                else -> Unit
            }
            gate = Gate.NONE
        }
        Gate.NONE -> {}
    }
}
