/*
 * Plays a list of video segments full screen, one after another, by alternating two ExoPlayers.
 * While one player is on screen, the other preloads the next segment. The composable keeps its
 * state in MutableState holders and small arrays, and passes the holder objects themselves to the
 * top-level functions below, which write them directly. A 100 ms ticker updates the time display,
 * adds watch time and 5-second heat, and calls advance near each segment's end; advance fades the
 * standby player in, swaps `cur` and flushes stats. goSingle switches to reloading one player in
 * place, and the moment menu pauses everything through MomentPauseCoordinator. Nothing plays until
 * the loud-volume gate is open.
 */
package app.belnevex.vault.ui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import app.belnevex.vault.App
import app.belnevex.vault.MainActivity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.EncryptedDataSource
import app.belnevex.vault.player.MomentGestures
import app.belnevex.vault.player.MomentPauseCoordinator
import app.belnevex.vault.player.PlaybackBrightness
import app.belnevex.vault.player.PlaybackOrientation
import app.belnevex.vault.player.PlaybackVolumeChoice
import app.belnevex.vault.player.VideoQuality
import app.belnevex.vault.player.playbackVolumePercent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.belnevex.vault.player.OviExtractors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.annotation.OptIn
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import app.belnevex.vault.player.MomentQueue
import androidx.compose.animation.core.tween
import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.belnevex.vault.player.confirmPlaybackVolume

/**
 * Length of the cross-fade in milliseconds. The ticker calls advance this many milliseconds before
 * a segment's endMs, so the fade ends close to the segment end. advance uses its own literal 700
 * ms for the alpha tween and the volume steps.
 */
private const val FADE_MS = 700

// Plays a plan of segments on two alternating players with cross-fades, collecting watch time and
// a per-5-second heat map. advance, newPlayer, volumeFor, openMomentMenu, resumeMoment and
// leaveMomentPaused are declared alongside this composable and take the state holders directly.
@Composable
internal fun MomentsAutoPlayer(
    activity: FragmentActivity, app: App, ctrl: LibraryController?, plan: List<Segment>,
    label: String, factory: DataSource.Factory? = null,
    uriFor: (String) -> Uri = { token -> EncryptedDataSource.uriFor(token) },
    onStats: ((String, Long, Map<Int, Long>) -> Unit)? = null, manual: Boolean = false,
    muteByDefault: Boolean = app.settings.muteByDefault, showQuickExit: Boolean = true,
    brightness: PlaybackBrightness, orientation: PlaybackOrientation, onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val audio = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // A 96 dp band converted to pixels for MomentGestures.tap. It is also the pointerInput key, so
    // the tap detector restarts with the new value if the density changes.
    val rotationTapBand = with(LocalDensity.current) { 96.dp.toPx() }

    // Two players + two TextureViews: while one shows, the other preloads — gapless switching.
    val players = remember { arrayOf(newPlayer(ctx, factory, app), newPlayer(ctx, factory, app)) }
    // Segment index loaded in each player slot, with -1 meaning nothing is loaded. load writes it,
    // and advance compares it with the target so an already preloaded neighbour is not loaded
    // again.
    val loadedIndices = remember { intArrayOf(-1, -1) }
    // Opacity of each surface: slot 0 starts fully shown and slot 1 fully hidden. advance animates
    // the standby slot to 1 and snaps the outgoing slot to 0.
    val alphas = remember { arrayOf(Animatable(1f), Animatable(0f)) }
    // Aspect ratio for each slot's surface, 16:9 until something writes a real value. Each
    // AndroidView below reads its slot's entry through aspectRatio.
    val ratios = remember { mutableStateListOf(16 / 9f, 16 / 9f) }
    // Quality label for each slot. load resets a slot's label whenever that slot gets a new
    // segment, and the controls show only the label of `cur`.
    val qualities = remember { mutableStateListOf(VideoQuality.label(0, 0), VideoQuality.label(0, 0)) }
    var displayedSecond by remember { mutableLongStateOf(0L) }
    // Starts from the first segment's stored duration and is replaced by the player's duration
    // once the player reports a positive value.
    var displayedDuration by remember { mutableLongStateOf(plan.firstOrNull()?.video?.durationMs ?: 0L) }
    // The holder objects are kept separately from their `by` delegates because the helper
    // functions receive the holders and assign `.value` or `.intValue`. The delegates are only for
    // reading inside this composable.
    val curState = remember { mutableIntStateOf(0) }
    val cur by curState // index of the player currently on screen
    // Index into plan of the moment on screen. Only advance and advanceSingle change it, after a
    // transition has committed.
    val idxState = remember { mutableIntStateOf(0) }
    val idx by idxState
    // Busy flag for transitions. advance, advanceSingle and goSingle set it, and while it is set
    // the ticker neither counts stats nor starts another advance.
    val fadingState = remember { mutableStateOf(false) }
    val fading by fadingState
    val mutedState = remember { mutableStateOf(muteByDefault) }
    var muted by mutedState
    val controlsState = remember { mutableStateOf(true) }
    var controls by controlsState
    val momentMenuState = remember { mutableStateOf(false) }
    var momentMenu by momentMenuState
    // Set by Space/Play-Pause and by openMomentMenu. advance returns immediately while it is true,
    // so arrow keys and taps do not switch moments while paused.
    val userPausedState = remember { mutableStateOf(false) }
    var userPaused by userPausedState
    var rotationVisible by remember { mutableStateOf(false) }
    var rotationTick by remember { mutableIntStateOf(0) }
    val hudState = remember { mutableStateOf<String?>(null) }
    var hud by hudState
    // Drives the session keep-unlocked flag and the screen-on flag. advance updates it after each
    // swap.
    val playingState = remember { mutableStateOf(false) }
    var playing by playingState
    // Set by goSingle. No function here clears it, so once set, advance always takes the
    // advanceSingle path.
    val singleState = remember { mutableStateOf(false) }
    val single by singleState
    // Holds the latest transition coroutine so that goSingle and openMomentMenu can cancel a fade
    // that is still running.
    val transitionJobState = remember { mutableStateOf<Job?>(null) }
    // Keyed on scope, so a new coroutine scope also gets a new coordinator.
    val coordinator = remember(scope) { MomentPauseCoordinator(scope) }
    val volumeWarningThreshold = app.settings.volumeWarnPercent
    // Playback stays gated until the loud-volume warning is answered.
    val gateOpenState = remember {
        // Example: with a warning threshold of 60 and an unmuted volume of 75 %, the gate starts
        // closed and LoudVolumeDialog is shown. At a volume of 50 %, or when muted, the gate
        // starts open. The check runs only once, when the screen is first composed.
        mutableStateOf(muted || playbackVolumePercent(audio) <= volumeWarningThreshold)
    }
    var gateOpen by gateOpenState

    // Stats accumulator.
    val watch = remember { LongArray(1) }
    // Heat map: bucket number (current position divided by 5000 ms) mapped to milliseconds
    // watched. Both it and `watch` are swapped out and emptied by flushStats.
    val heat = remember { HashMap<Int, Long>() }

    // With the moment menu open, Back closes the menu but keeps the moment paused instead of
    // leaving the screen.
    BackHandler {
        if (momentMenu) leaveMomentPaused(coordinator, momentMenuState, controlsState) else onBack()
    }

    // Listeners, the first two moments, immersive bars and the lock flush; undone on dispose.
    DisposableEffect(Unit, MomentPlayersEffect(players, plan, activity.window, view, app, ratios, qualities,
        idxState, userPausedState, manual, singleState, curState, fadingState, scope, mutedState, gateOpenState, onBack,
        watch, heat, onStats, ctrl, loadedIndices, uriFor, transitionJobState, playingState, alphas, hudState))

    // Runs again after every swap of `cur`, so the newly shown player gets playWhenReady from the
    // gate and the pause flag. Resuming after a user pause relies on this effect alone, because
    // the key handler only pauses.
    LaunchedEffect(gateOpen, cur, userPaused) {
        players[cur].playWhenReady = gateOpen && !userPaused
        // The standby player may still be running from a cross-fade, so it is paused as well.
        if (userPaused) players[1 - cur].pause()
    }
    // Keeps the session unlocked and the screen on only while the current player is actually
    // playing.
    LaunchedEffect(playing) { app.session.keepUnlocked = playing; view.keepScreenOn = playing }
    // During a fade the volume loop in advance sets both volumes on every step through volumeFor,
    // so a mute change is applied there instead of here.
    LaunchedEffect(muted) { if (!fading) players[cur].volume = volumeFor(mutedState, 1f) }

    // Progress ticker: updates the time display, accumulates stats and advances, or loops the segment in manual mode.
    LaunchedEffect(Unit) {
        // Wall-clock time is measured here rather than taken from player positions, so seeks and
        // loops do not distort watch time.
        var last = SystemClock.elapsedRealtime()
        while (true) {
            delay(100)
            // The step is clamped to 0–1000 ms. Example: if the loop was suspended for 8 s, only
            // 1000 ms is counted.
            val now = SystemClock.elapsedRealtime(); val dt = (now - last).coerceIn(0, 1000); last = now
            // With an empty plan, or an index out of range, the ticker keeps running but does
            // nothing else.
            val seg = plan.getOrNull(idx) ?: continue
            val p = players[cur]
            // The time display updates even while paused. Duration falls back to the stored
            // segment duration while the player reports an unknown (non-positive) value.
            displayedSecond = p.currentPosition.coerceAtLeast(0) / 1000; displayedDuration = p.duration.takeIf { value -> value > 0 } ?: seg.video.durationMs
            // Stats and advancing count only real playback: not while the user has paused, the
            // player is buffering or stopped, or a transition is running.
            if (userPaused || !p.isPlaying || fading) continue
            // Buckets use the absolute video position, not the position within the segment.
            // Example: 62,400 ms gives bucket 12, which covers 60–65 s, and that bucket grows by
            // dt.
            watch[0] += dt; val b = (p.currentPosition / 5000).toInt(); heat[b] = (heat[b] ?: 0) + dt
            // Manual mode never advances by itself; reaching endMs seeks back to startMs so the
            // segment loops.
            if (manual) { if (p.currentPosition >= seg.endMs) p.seekTo(seg.startMs) }
            else if (p.currentPosition >= seg.endMs - (if (single) 0 else FADE_MS)) advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack,
                players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState)
        }
    }
    // Hides the controls 3.5 s after they appear. Setting controls to true while they are already
    // shown does not change the key, so it does not restart this timer.
    LaunchedEffect(controls) { if (controls) { delay(3500); controls = false } }
    // rotationTick is the key, so every tap that shows the rotation button restarts its 3.5 s hide
    // timer.
    LaunchedEffect(rotationTick) { if (rotationVisible) { delay(3500); rotationVisible = false } }
    // Clears the on-screen hint after 900 ms. A new, different text restarts the timer; the same
    // text again does not.
    LaunchedEffect(hud) { if (hud != null) { delay(900); hud = null } }

    // Only a starting value. Each drag start overwrites it with the real current brightness before
    // the drag changes it.
    var brightness0 by remember { mutableFloatStateOf(0.5f) }
    val focusRequester = remember { FocusRequester() }
    // Key events arrive only when this node has focus. runCatching keeps a failed focus request
    // from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Only KeyDown is handled. Space and Play-Pause toggle the user pause and pause both players.
    // Right, Up, PageDown and Fast-forward step forward; Left, Down, PageUp and Rewind step back.
    // Unhandled keys return false so they propagate.
    val gestureRoot: Modifier = Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester).focusable().onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) false
        else if (event.key == Key.Spacebar || event.key == Key.MediaPlayPause) { userPaused = !userPaused; controls = true; if (userPaused) { players[cur].pause(); players[1 - cur].pause() }; true }
        else if (event.key == Key.DirectionRight || event.key == Key.DirectionUp || event.key == Key.PageDown || event.key == Key.MediaFastForward) { advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState, 1); true }
        else if (event.key == Key.DirectionLeft || event.key == Key.DirectionDown || event.key == Key.PageUp || event.key == Key.MediaRewind) { advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState, -1); true }
        else false
    }.pointerInput(rotationTapBand) {
        // A long press only shows the controls. A plain tap is mapped by MomentGestures from its
        // position, the surface size and the rotation band, and the mode depends on `manual`.
        detectTapGestures(onLongPress = { controls = true }) { tap ->
            val mode = if (manual) MomentGestures.Mode.MANUAL_STEPS else MomentGestures.Mode.AUTO
            when (MomentGestures.tap(mode, tap.x, tap.y, size.width, size.height, rotationTapBand)) {
                MomentGestures.Action.SHOW_ROTATION -> { rotationVisible = true; rotationTick++ }
                MomentGestures.Action.PREVIOUS -> advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState, -1)
                MomentGestures.Action.NEXT -> advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState, 1)
                MomentGestures.Action.TOGGLE_CONTROLS -> controls = !controls
            }
        }
    }.pointerInput(Unit) {
        var scrub = false
        // A drag adjusts brightness only if it starts between 18 % and 82 % of the height. Drags
        // from near the top or bottom edge are ignored and not consumed.
        detectVerticalDragGestures(onDragStart = { pos -> scrub = pos.y > size.height * 0.18f && pos.y < size.height * 0.82f; brightness0 = brightness.current() }) { change, amount ->
            if (!scrub) return@detectVerticalDragGestures
            // Dragging up gives a negative amount and raises brightness. Example: on a 2000 px
            // tall surface, a 400 px drag up adds 0.2 × 1.3 = 0.26, and the result is clamped to
            // 0.02–1.
            change.consume(); brightness0 = (brightness0 + (-amount / size.height) * 1.3f).coerceIn(0.02f, 1f)
            brightness.set(brightness0); hud = "Яркость " + (brightness0 * 100).roundToInt() + "%"
        }
    }

    // The Box stacks the two surfaces under the hint, the controls and the buttons, ordered by
    // zIndex.
    Box(gestureRoot, contentAlignment = Alignment.TopStart) {
        // Both surfaces stay mounted; the one not shown preloads the next segment.
        for (i in 0..1) {
            // Each TextureView is created once and bound to its slot's player. The standby slot
            // gets the higher zIndex, so as advance fades its alpha up it covers the current one.
            // After the swap it becomes `cur` and drops to z 0.
            AndroidView(factory = { c -> TextureView(c).also { players[i].setVideoTextureView(it) } },
                modifier = Modifier.align(Alignment.Center).aspectRatio(ratios[i]).zIndex(if (i == cur) 0f else 1f).graphicsLayer { alpha = alphas[i].value })
        }
        // The hint overlay shows brightness changes and the skip notice for moments that fail to
        // play.
        hud?.let { text -> Text(text, Modifier.align(Alignment.Center).zIndex(3f).background(Color(0x99000000)).padding(16.dp, 8.dp), Color.White, fontSize = 20.sp) }

        if (controls) {
            // The top bar appears only while controls are shown. It holds back, a title with
            // position "i/n", elapsed time / duration, mute and, optionally, quick exit.
            Row(Modifier.align(Alignment.TopStart).zIndex(3f).fillMaxWidth().background(Color(0x66000000)).padding(8.dp), Arrangement.Start, Alignment.CenterVertically) {
                NavigationBackButton(onBack, Modifier, Color.White)
                val title = plan.getOrNull(idx)?.video?.title ?: ""
                PhonePlayerHeading(
                    "$label ${idx + 1}/${plan.size}: $title",
                    LibraryLogic.formatDuration(displayedSecond * 1000) + " / " + LibraryLogic.formatDuration(displayedDuration.coerceAtLeast(0L)),
                    Modifier.weight(1f),
                )
                // Toggling mute here is applied to the current player by the LaunchedEffect keyed
                // on muted.
                TextButton({ muted = !muted }, Modifier.size(48.dp)) { PlayerIcon(Ico.SPEAKER, Color.White, 22.dp, muted = muted) }
                // On MainActivity this calls its quickExit; on any other activity it only locks
                // the session.
                if (showQuickExit) TextButton({ if (activity is MainActivity) activity.quickExit() else app.session.lock() }, Modifier.size(48.dp)) { Text("", color = Color.White, fontSize = 22.sp) }
            }
            // Shows the quality label of the player currently on screen.
            PhoneVideoQuality(qualities[cur], Modifier.align(Alignment.BottomStart).zIndex(3f).background(Color(0x66000000)).padding(12.dp))
        }
        // The rotation button stays while either the controls or the rotation hint is visible.
        // Toggling orientation also restarts the hint's hide timer.
        if (controls || rotationVisible) {
            PlaybackRotationButton(
                Modifier.align(Alignment.BottomEnd).zIndex(4f).navigationBarsPadding().padding(8.dp),
                { orientation.toggle(); rotationVisible = true; rotationTick++ },
            )
        }

        // The moment-menu button appears only while the controls are hidden and the menu is
        // closed.
        if (!controls && !momentMenu) MomentMenuButton(
            Modifier.align(Alignment.BottomCenter).zIndex(4f).navigationBarsPadding().padding(bottom = 8.dp),
            {
                openMomentMenu(players, plan, loadedIndices, coordinator, userPausedState, transitionJobState, fadingState, curState, mutedState, alphas, momentMenuState)
            },
        )
    }
    // The three actions are: resume the moment, close the menu but keep the moment paused, and
    // close the menu and leave the screen.
    if (momentMenu) MomentControlMenu(
        { resumeMoment(coordinator, momentMenuState, controlsState, plan, players, manual, userPausedState, idxState, curState, scope, singleState, fadingState, onBack, watch, heat, onStats, ctrl, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState) },
        { leaveMomentPaused(coordinator, momentMenuState, controlsState) },
        { momentMenu = false; onBack() },
    )
    // The dialog shows the current volume percentage. The answer goes to confirmMomentVolume,
    // which may set mute and opens the gate.
    if (!gateOpen) LoudVolumeDialog(playbackVolumePercent(audio)) {
        confirmMomentVolume(audio, players, curState, mutedState, gateOpenState, it)
    }
}

/**
 * Builds one of the two identical players. Both read media through the given factory, or through
 * the vault-backed factory when none is given, with the extractors from OviExtractors.
 */
private fun newPlayer(context: Context, factory: DataSource.Factory?, app: App): ExoPlayer {
    // Without a supplied factory, sources read through the vault-backed factory.
    val player = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(factory ?: EncryptedDataSource.Factory(app.vault), OviExtractors.factory()))
        .build()
    // The second argument is ExoPlayer's handleAudioFocus flag. Passing false means the player
    // does not request or react to audio focus itself.
    player.setAudioAttributes(
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        false,
    )
    // With this set, ExoPlayer pauses when audio becomes noisy, for example when headphones are
    // unplugged.
    player.setHandleAudioBecomingNoisy(true)
    return player
}

/** Loads segment [i] into [player], paused at the segment start, and resets that tile's label. */
private fun load(plan: List<Segment>, players: Array<ExoPlayer>, segmentIndexes: IntArray, labels: SnapshotStateList<String>, uriFor: (String) -> Uri, player: ExoPlayer, i: Int) {
    // Throws if i is outside plan; every caller checks the index, or gets it from
    // MomentQueue.neighbour, first.
    val s = plan[i]
    // If the player is not one of `players`, the index and label bookkeeping is skipped and only
    // the media is replaced.
    val t = players.indexOf(player)
    if (t >= 0) { segmentIndexes[t] = i; labels[t] = VideoQuality.label(0, 0) }
    // Keeps the loaded player paused so a preloaded standby does not start playing on its own.
    // Callers set playWhenReady afterwards when it should play.
    player.playWhenReady = false
    player.setMediaItem(MediaItem.fromUri(uriFor(s.video.id)))
    // Seeking before prepare makes buffering start at the segment start rather than at 0.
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
    // Both accumulators are taken out and reset before anything else. This way time is handed on
    // only once, and playback after this point starts a fresh count.
    val watch = ls[0]; ls[0] = 0L
    // The copy is handed on, so the ticker can keep writing into `heats` while the snapshot is
    // processed.
    val snap = HashMap(heats); heats.clear()
    // Nothing is sent when there is no watch time and no heat, for example on a transition right
    // after another one.
    if (watch <= 0 && snap.isEmpty()) return
    // A supplied callback takes priority over the controller. It runs on a new thread and the
    // controller is not used at all.
    if (onInfo != null) {
        Thread { onInfo(vid, watch, snap) }.start()
        return
    }
    // Without a callback or a controller, the taken stats are dropped.
    if (controller == null) return
    val upload = suspend {
        if (watch > 0) controller.addWatch(vid, watch)
        if (snap.isNotEmpty()) controller.addHeat(vid, snap)
    }
    // Before a lock, the values go straight to flushBeforeLock on the calling thread. Otherwise
    // the upload block runs in `scope`, adding watch time only when positive and heat only when
    // non-empty.
    if (before) controller.flushBeforeLock(vid, watch, snap, null)
    else scope.launch { upload() }
}

/**
 * Gives the output volume for a mute flag. Example: level 0.5 gives 0.5 when unmuted and 0 when
 * muted, so every volume write follows the current mute state.
 */
private fun volumeFor(muted: MutableState<Boolean>, volume: Float): Float = if (muted.value) 0f else volume

/**
 * One neighbour transition on the single-player path. No-op while a fade
 * runs or the user has paused. Without a neighbour, an automatic forward
 * step leaves the player. Otherwise flushes the outgoing moment's stats,
 * loads the neighbour into the current player, sets its volume and plays
 * it unless the gate is closed or the user has paused.
 */
@OptIn(UnstableApi::class)
private fun advanceSingle(
    scope: kotlinx.coroutines.CoroutineScope,
    fading: androidx.compose.runtime.MutableState<Boolean>,
    userPaused: androidx.compose.runtime.MutableState<Boolean>,
    plan: List<Segment>,
    manual: Boolean,
    onBack: () -> Unit,
    players: Array<ExoPlayer>,
    idx: MutableIntState,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    cur: MutableIntState,
    loadedIndices: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    muted: androidx.compose.runtime.MutableState<Boolean>,
    gateOpen: androidx.compose.runtime.MutableState<Boolean>,
    transitionJob: androidx.compose.runtime.MutableState<Job?>,
    dir: Int,
) {
    // The same guard is checked again inside the coroutine, because the state can change between
    // launching it and running it.
    if (fading.value || userPaused.value) return
    transitionJob.value = scope.launch {
        if (fading.value || userPaused.value) return@launch
        // The busy flag stops the ticker and any other transition while this player is reloaded in
        // place.
        fading.value = true
        // A null neighbour means there is no moment in that direction.
        val i = MomentQueue.neighbour(idx.intValue, plan.size, dir)
        // At the end of the list, only an automatic forward step leaves the screen. Stepping back
        // from the first moment, or any step in manual mode, just stays put.
        if (i == null) { fading.value = false; if (dir > 0 && !manual) onBack(); return@launch }
        // Stats are flushed under the outgoing moment's id, before idx changes.
        flushStats(watch, heat, onStats, ctrl, scope, plan[idx.intValue].video.id, false)
        val p = players[cur.intValue]
        // There is no standby player, so the current player loads the neighbour directly and there
        // is no cross-fade.
        load(plan, players, loadedIndices, qualities, uriFor, p, i)
        idx.intValue = i
        p.volume = volumeFor(muted, 1f)
        // Plays only if the volume gate is open and the user has not paused meanwhile.
        p.playWhenReady = gateOpen.value && !userPaused.value
        fading.value = false
    }
}

/** Whether the error came from initialising or querying a decoder. */
internal fun isDecoderTrouble(e: PlaybackException): Boolean =
    e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
        e.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED

/**
 * Switches to single-player playback. Runs once: later calls return while
 * [single] is set. Cancels the running transition, stops and clears the
 * inactive player and shows only the current one. If the current moment
 * failed, it is loaded again; if the current player still reports an error
 * and the user hasn't paused, a hint is shown and playback moves forward.
 */
@OptIn(UnstableApi::class)
internal fun goSingle(
    players: Array<ExoPlayer>,
    scope: kotlinx.coroutines.CoroutineScope,
    single: androidx.compose.runtime.MutableState<Boolean>,
    transitionJob: androidx.compose.runtime.MutableState<Job?>,
    fading: androidx.compose.runtime.MutableState<Boolean>,
    cur: MutableIntState,
    alphas: Array<Animatable<Float, AnimationVector1D>>,
    plan: List<Segment>,
    muted: androidx.compose.runtime.MutableState<Boolean>,
    idx: MutableIntState,
    loadedIndices: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    gateOpen: androidx.compose.runtime.MutableState<Boolean>,
    userPaused: androidx.compose.runtime.MutableState<Boolean>,
    hud: androidx.compose.runtime.MutableState<String?>,
    manual: Boolean,
    onBack: () -> Unit,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    failedCur: Boolean,
) {
    // Setting the flag synchronously guards against a second call, for example one from each
    // player's error callback.
    if (single.value) return
    single.value = true
    // Cancels a cross-fade that may still be running so it cannot swap players afterwards.
    transitionJob.value?.cancel()
    // Keeps the ticker and advance idle while the players are rearranged. The finally block below
    // clears it even if the coroutine is cancelled.
    fading.value = true
    // Tear the inactive player down.
    val other = 1 - cur.intValue
    players[other].stop()
    players[other].clearMediaItems()
    scope.launch {
        try {
            // Snapping rather than animating: the current surface is shown fully and the other
            // hidden at once.
            alphas[other].snapTo(0f)
            alphas[cur.intValue].snapTo(1f)
            players[cur.intValue].volume = volumeFor(muted, 1f)
            // If the current moment is the one that failed, it is loaded again on the current
            // player; the index is checked against plan first.
            if (failedCur && plan.getOrNull(idx.intValue) != null) {
                val p = players[cur.intValue]
                load(plan, players, loadedIndices, qualities, uriFor, p, idx.intValue)
                p.volume = volumeFor(muted, 1f)
                p.playWhenReady = gateOpen.value && !userPaused.value
            }
        } finally {
            fading.value = false
        }
        // If the user has paused, or the current player has no error, playback stays where it is.
        // Otherwise a hint is shown and the next moment is tried.
        if (userPaused.value || players[cur.intValue].playerError == null) return@launch
        hud.value = "Этот момент не воспроизводится, дальше"
        // single is already set at this point, so this goes through the in-place path rather than
        // advance.
        advanceSingle(scope, fading, userPaused, plan, manual, onBack, players, idx,
            watch, heat, onStats, ctrl, cur, loadedIndices, qualities, uriFor, muted,
            gateOpen, transitionJob, dir = 1)
    }
}

/**
 * Moves one moment in direction dir (+1 forward, -1 back). In single mode it delegates to
 * advanceSingle. Otherwise it loads the neighbour on the standby player, waits for it to be ready,
 * skips failing neighbours, cross-fades picture and volume, swaps `cur`, and preloads index t+1
 * into the outgoing player. It does nothing while the user has paused or a transition is running.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
internal fun advance(
    scope: CoroutineScope,
    userPaused: MutableState<Boolean>,
    single: MutableState<Boolean>,
    fading: MutableState<Boolean>,
    plan: List<Segment>,
    manual: Boolean,
    onBack: () -> Unit,
    players: Array<ExoPlayer>,
    idx: MutableIntState,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    cur: MutableIntState,
    loadedIndices: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    muted: MutableState<Boolean>,
    gateOpen: MutableState<Boolean>,
    transitionJob: MutableState<Job?>,
    alphas: Array<Animatable<Float, AnimationVector1D>>,
    playing: MutableState<Boolean>,
    hud: MutableState<String?>,
    dir: Int = +1,
) {
    // Any call while the user has paused is dropped, including the ticker's end-of-segment call
    // and arrow keys.
    if (userPaused.value) {
        return
    }
    // Режим одного сегмента.
    if (single.value) {
        // The single path has no standby player, so it cannot cross-fade.
        advanceSingle(
            scope,
            fading,
            userPaused,
            plan,
            manual,
            onBack,
            players,
            idx,
            watch,
            heat,
            onStats,
            ctrl,
            cur,
            loadedIndices,
            qualities,
            uriFor,
            muted,
            gateOpen,
            transitionJob,
            dir,
        )
        return
    }
    // Защита от параллельного запуска: если переход уже идёт, повторный
    // вызов ничего не делает.
    if (fading.value) {
        // This guard makes the ticker's repeated calls near the segment end start only one
        // transition.
        return
    }
    // Переход — внутри корутины, с ограниченным ожиданием готовности B.
    transitionJob.value =
        scope.launch {
            // Checked again inside the coroutine because fading or pause may have changed between
            // launch and start.
            if (fading.value || userPaused.value) {
                return@launch
            }
            // From here until fading is cleared, the ticker stops counting and advancing.
            fading.value = true
            // aS is the slot now on screen and bS the standby slot that will take over.
            val aS = cur.intValue
            val bS = 1 - aS

            // Сосед в выбранную сторону (вперёд/назад):
            var t = MomentQueue.neighbour(idx.intValue, plan.size, dir)
            // If the standby already holds the target (usually the preloaded next moment), no load
            // or wait is needed. Otherwise it is loaded and polled.
            if (t != null && loadedIndices[bS] != t) {
                load(plan, players, loadedIndices, qualities, uriFor, players[bS], t)
                // Polls every 50 ms for up to 3000 ms (60 polls), or until the player is ready or
                // reports an error. After the limit the fade starts anyway.
                var w = 0
                while (players[bS].playbackState != Player.STATE_READY &&
                     players[bS].playerError == null && w < 3000
                ) {
                    delay(50)
                    w += 50
                }
            }
            // Сосед вышел сбойным — пробуем следующий в ту же сторону.
            while (t != null && players[bS].playerError != null) {
                // Each failing neighbour is replaced by the next one in the same direction.
                // Example: if 4 fails going forward, 5 is loaded, then checked again after 300 ms.
                // t becomes null when the list runs out.
                val nt = MomentQueue.neighbour(t, plan.size, dir)
                t = nt
                if (nt != null) {
                    load(plan, players, loadedIndices, qualities, uriFor, players[bS], nt)
                    // Only a fixed 300 ms wait, not the ready wait above. If no error has shown by
                    // then, the loop accepts this neighbour.
                    delay(300)
                }
            }
            // No playable moment in that direction.
            if (t == null) {
                fading.value = false
                // Только при автоматическом движении вперёд вызываем onBack.
                if (dir > 0 && !manual) {
                    // Only the end of the list in automatic forward mode closes the screen; going
                    // back from the first moment, or manual mode, just stays put.
                    onBack()
                }
                return@launch
            }

            // Flushes under the outgoing moment's id, because idx still points to it until the
            // swap below.
            flushStats(
                watch,
                heat,
                onStats,
                ctrl,
                scope,
                plan[idx.intValue].video.id,
                false,
            )

            val a = players[aS]
            val b = players[bS]
            // The incoming player starts silent; its volume is raised step by step in the loop
            // below.
            b.setVolume(0f)
            // b plays during the fade only if the volume gate is open and the user has not paused.
            b.playWhenReady = gateOpen.value && !userPaused.value
            // Кроссфейд 700 мс через alpha-анимацию верхнего слоя. Громкость
            // меняется за 14 шагов с учётом мьюта.
            val anim =
                launch {
                    // The alpha animation runs in a child coroutine while the volume loop runs
                    // alongside it in this coroutine.
                    alphas[bS].animateTo(1f, tween(700))
                }
            // 14 steps of 700/14 = 50 ms each. Example: at step 7, f = 0.5, so both players are at
            // 0.5, or both at 0 when muted.
            val steps = 14
            for (i in 1..steps) {
                val f = i.toFloat() / steps
                b.setVolume(volumeFor(muted, f))
                a.setVolume(volumeFor(muted, 1f - f))
                delay(700L / steps)
            }
            // Waits for the picture fade as well before the outgoing player is paused and hidden.
            anim.join()
            a.pause()
            // a's surface is hidden before the swap. After the swap a is the standby and gets the
            // higher zIndex, so it must be invisible.
            alphas[aS].snapTo(0f)

            // From here `cur` and idx point to the new moment. The LaunchedEffect keyed on `cur`
            // reapplies playWhenReady to it.
            cur.intValue = bS
            idx.intValue = t
            // Sampled once at the swap; b may not be playing yet if it was paused or still
            // buffering.
            playing.value = b.isPlaying
            b.setVolume(volumeFor(muted, 1f))
            // Always preloads t+1, whatever the direction. After a backward step the next backward
            // step finds a different index in loadedIndices and loads its target then.
            if (t + 1 < plan.size) {
                load(plan, players, loadedIndices, qualities, uriFor, a, t + 1)
            }
            // Cleared before the error check below, because advance would otherwise return at once
            // on the busy flag.
            fading.value = false
            // Клип перешёл на ошибку уже во время/после перехода: сразу дальше.
            if (b.playerError != null) {
                // The new moment failed during or after the fade, so a hint is shown and the same
                // direction is tried again.
                hud.value = "Этот момент не воспроизводится, дальше"
                advance(
                    scope, userPaused, single, fading, plan, manual, onBack, players, idx, watch, heat, onStats, ctrl, cur, loadedIndices, qualities, uriFor, muted, gateOpen, transitionJob, alphas, playing, hud, dir,
                )
            }
        }
}

// Координатор удерживает момент на паузе; оба флага сбрасываются.
private fun leaveMomentPaused(
    momentPauseCoordinator: MomentPauseCoordinator,
    menuOpen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
) {
    // The coordinator is told to keep the moment paused before the menu and the controls close, so
    // closing the menu does not restart playback.
    momentPauseCoordinator.keepPaused()
    menuOpen.value = false
    controls.value = false
}

/**
 * Pause both players and open the moment menu; the active player keeps its volume and
 * the standby player is muted and seeked to its preloaded segment.
 */
private fun openMomentMenu(
    players: Array<ExoPlayer>,
    list: List<Segment>,
    preloadPos: IntArray,
    momentPauseCoordinator: MomentPauseCoordinator,
    userPaused: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    fading: MutableState<Boolean>,
    active: MutableIntState,
    muted: MutableState<Boolean>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    menuOpen: MutableState<Boolean>,
) {
    // Setting the pause flag first makes advance and the ticker do nothing from here on.
    userPaused.value = true
    val job = actionJob.value
    // Cancels a transition that may be half done. The cancelled job is still passed to the
    // coordinator below.
    job?.cancel()
    setJob(actionJob, null)
    for (p in players) p.pause()
    // A cancelled transition never reaches its own reset, so the busy flag is cleared here.
    fading.value = false
    val cur = active.intValue
    val other = 1 - cur
    // Volumes are restored as if no fade was running: the current player at full level (or 0 when
    // muted), the standby silent.
    players[cur].volume = volumeFor(muted, 1f)
    players[other].volume = 0f
    // Seek the standby player to its preloaded segment start while paused so resume is instant.
    list.getOrNull(preloadPos[other])?.let { players[other].seekTo(it.startMs) }
    // The block handed to the coordinator snaps the current surface fully visible and the standby
    // hidden, undoing any partial alpha fade.
    momentPauseCoordinator.pause(job) {
        crossfade[cur].snapTo(1f)
        crossfade[other].snapTo(0f)
    }
    // Opening the menu flag hides the menu button and shows MomentControlMenu.
    menuOpen.value = true
}

/** Close the moment menu and resume the active moment from its current position. */
private fun resumeMoment(
    momentPauseCoordinator: MomentPauseCoordinator,
    menuOpen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    list: List<Segment>,
    players: Array<ExoPlayer>,
    manual: Boolean,
    momentPaused: MutableState<Boolean>,
    momentIndex: MutableIntState,
    active: MutableIntState,
    scope: CoroutineScope,
    single: MutableState<Boolean>,
    fading: MutableState<Boolean>,
    onBack: () -> Unit,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    persist: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    preloadPos: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    muted: MutableState<Boolean>,
    volumeChosen: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    playing: MutableState<Boolean>,
    presentError: MutableState<String?>,
) {
    // The menu and the controls close right away; playback continues only through the block handed
    // to the coordinator's resume.
    menuOpen.value = false
    controls.value = false
    // The actual continuation is done by the block below.
    momentPauseCoordinator.resume {
        resumeActiveMoment(
            list,
            players,
            manual,
            momentPaused,
            momentIndex,
            active,
            scope,
            single,
            fading,
            onBack,
            watch,
            heat,
            persist,
            ctrl,
            preloadPos,
            qualities,
            uriFor,
            muted,
            volumeChosen,
            actionJob,
            crossfade,
            playing,
            presentError,
        )
    }
}

/**
 * Continue the current moment after the menu closes: advance when the player failed or the
 * segment is over, loop back to its start when [manual] is set, otherwise play on.
 */
internal fun resumeActiveMoment(
    list: List<Segment>,
    players: Array<ExoPlayer>,
    manual: Boolean,
    momentPaused: MutableState<Boolean>,
    momentIndex: MutableIntState,
    active: MutableIntState,
    scope: CoroutineScope,
    single: MutableState<Boolean>,
    fading: MutableState<Boolean>,
    onBack: () -> Unit,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    persist: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    preloadPos: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    muted: MutableState<Boolean>,
    volumeChosen: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    playing: MutableState<Boolean>,
    presentError: MutableState<String?>,
) {
    // The pause flag is cleared first, because advance returns at once while it is set.
    momentPaused.value = false
    // If the index is no longer in the list, only the pause flag is cleared.
    val seg = list.getOrNull(momentIndex.intValue) ?: return
    val player = players[active.intValue]
    when {
        // A player that failed moves on in the default forward direction.
        player.playerError != null -> {
            advance(
                scope,
                momentPaused,
                single,
                fading,
                list,
                manual,
                onBack,
                players,
                momentIndex,
                watch,
                heat,
                persist,
                ctrl,
                active,
                preloadPos,
                qualities,
                uriFor,
                muted,
                volumeChosen,
                actionJob,
                crossfade,
                playing,
                presentError,
            )
        }
        player.playbackState != Player.STATE_ENDED && player.currentPosition < seg.endMs -> {
            // Still inside the segment: continue from the current position.
            player.playWhenReady = volumeChosen.value
        }
        // In manual mode, at or past the end the segment starts over instead of advancing.
        manual -> {
            // At the endpoint: loop straight back to the moment's start.
            player.seekTo(seg.startMs)
            // playWhenReady follows the volume gate, so with the gate still closed the player only
            // seeks and stays paused.
            player.playWhenReady = volumeChosen.value
        }
        else ->
            advance(
                scope,
                momentPaused,
                single,
                fading,
                list,
                manual,
                onBack,
                players,
                momentIndex,
                watch,
                heat,
                persist,
                ctrl,
                active,
                preloadPos,
                qualities,
                uriFor,
                muted,
                volumeChosen,
                actionJob,
                crossfade,
                playing,
                presentError,
            )
    }
}

/**
 * With the menu open, the restart is dropped; the menu closes and the moment stays paused.
 * Otherwise restart runs.
 */
private fun restartUnlessMenuOpen(
    restart: () -> Unit,
    menuOpen: MutableState<Boolean>,
    momentPauseCoordinator: MomentPauseCoordinator,
    controls: MutableState<Boolean>,
) {
    if (menuOpen.value) {
        leaveMomentPaused(momentPauseCoordinator, menuOpen, controls)
        return
    }
    restart()
}

/**
 * Attach a listener to each player, load the first two moments, hide the system bars and
 * register a lock listener; disposal undoes the registrations.
 */
internal fun startMomentPlayers(
    players: Array<ExoPlayer>,
    plan: List<Segment>,
    window: Window,
    view: View,
    app: App,
    aspects: SnapshotStateList<Float>,
    qualities: SnapshotStateList<String>,
    cur: MutableIntState,
    playing: MutableState<Boolean>,
    manual: Boolean,
    userPaused: MutableState<Boolean>,
    idx: MutableIntState,
    gateOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    single: MutableState<Boolean>,
    fading: MutableState<Boolean>,
    onBack: () -> Unit,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    loadedIndices: IntArray,
    uriFor: (String) -> Uri,
    muted: MutableState<Boolean>,
    transitionJob: MutableState<Job?>,
    alphas: Array<Animatable<Float, AnimationVector1D>>,
    hud: MutableState<String?>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Builds one listener per slot and registers it on that slot's player. The list is handed to
    // the dispose result.
    val listeners =
        players.mapIndexed { slot, p ->
            MomentsAutoPlayerListener(
                    aspects,
                    slot,
                    qualities,
                    cur,
                    playing,
                    manual,
                    p,
                    plan,
                    userPaused,
                    idx,
                    gateOpen,
                    scope,
                    single,
                    fading,
                    onBack,
                    players,
                    watch,
                    heat,
                    onStats,
                    ctrl,
                    loadedIndices,
                    uriFor,
                    muted,
                    transitionJob,
                    alphas,
                    hud,
                )
                .also(p::addListener)
        }

    // Load the first moment on player 0 and the second on player 1.
    if (plan.isNotEmpty()) {
        // Only the first two moments are loaded here; advance preloads each further one into the
        // outgoing player.
        load(plan, players, loadedIndices, qualities, uriFor, players[0], 0)
    }
    // With a single-moment plan, player 1 stays empty and loadedIndices[1] stays -1.
    if (plan.size > 1) {
        load(plan, players, loadedIndices, qualities, uriFor, players[1], 1)
    }
    // Only player 0 gets a volume here; player 1 gets its volume from advance when it fades in.
    players[0].volume = volumeFor(muted, 1f)
    // Immersive: hide the system bars while this screen is shown.
    val insets = WindowCompat.getInsetsController(window, view)
    // Bars swiped in from the edge show temporarily and hide again on their own.
    insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    insets.hide(WindowInsetsCompat.Type.systemBars())
    // Flush the current moment's stats when the app locks.
    val flushOnLock: () -> Unit = {
        flushStatsOnLock(plan, idx, watch, heat, onStats, ctrl, scope)
    }
    // Inserted at index 0, placing this flush at the head of the session's lock listeners.
    app.session.lockListeners.add(0, flushOnLock)
    // The dispose result receives the lock listener, the players, the insets controller, the
    // transition job and the listeners, so each can be undone.
    return MomentsAutoPlayerDispose(effectScope, app, flushOnLock, players, view, insets, transitionJob, listeners)
}

/**
 * Called on lock. It flushes with before = true, which goes through flushBeforeLock instead of a
 * coroutine.
 */
private fun flushStatsOnLock(
    plan: List<Segment>,
    idx: MutableIntState,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    ctrl: LibraryController?,
    scope: CoroutineScope,
) {
    // Stats belong to the moment on screen; with an out-of-range index nothing is flushed and the
    // pending values stay.
    val segment = plan.getOrNull(idx.intValue)
    if (segment != null) {
        flushStats(watch, heat, onStats, ctrl, scope, segment.video.id, true)
    }
}

/**
 * Passes the dialog's choice to confirmPlaybackVolume together with the audio manager, both
 * players and the current one.
 */
private fun confirmMomentVolume(audio: AudioManager, players: Array<ExoPlayer>,
    cur: MutableIntState, muted: MutableState<Boolean>,
    gateOpen: MutableState<Boolean>, choice: PlaybackVolumeChoice) {
    // The two callbacks let confirmPlaybackVolume set the mute state and open the gate; opening
    // the gate starts the current player via the LaunchedEffect keyed on gateOpen.
    confirmPlaybackVolume(
        choice, audio, players.asList(),
        players[cur.intValue],
        {
            muted.value = it
        },
        {
            gateOpen.value = true
        },
    )
}

private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
