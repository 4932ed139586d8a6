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

private const val FADE_MS = 700

// Plays a plan of segments on two alternating players with cross-fades, collecting watch time and
// a per-5-second heat map. advance, newPlayer, volumeFor, openMomentMenu, resumeMoment and
// leaveMomentPaused are declared alongside this composable and take the state holders directly.
@Composable
fun MomentsAutoPlayer(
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
    // The tap band is converted to pixels once per density and passed to the tap classifier.
    val rotationTapBand = with(LocalDensity.current) { 96.dp.toPx() }

    // Two players + two TextureViews: while one shows, the other preloads — gapless switching.
    val players = remember { arrayOf(newPlayer(ctx, factory, app), newPlayer(ctx, factory, app)) }
    // -1 means no plan index is loaded in that player yet.
    val loadedIndices = remember { intArrayOf(-1, -1) }
    // Player 0 starts visible and player 1 transparent, matching cur = 0.
    val alphas = remember { arrayOf(Animatable(1f), Animatable(0f)) }
    val ratios = remember { mutableStateListOf(16 / 9f, 16 / 9f) }
    val qualities = remember { mutableStateListOf(VideoQuality.label(0, 0), VideoQuality.label(0, 0)) }
    var displayedSecond by remember { mutableLongStateOf(0L) }
    var displayedDuration by remember { mutableLongStateOf(plan.firstOrNull()?.video?.durationMs ?: 0L) }
    val curState = remember { mutableIntStateOf(0) }
    val cur by curState // index of the player currently on screen
    val idxState = remember { mutableIntStateOf(0) }
    val idx by idxState
    val fadingState = remember { mutableStateOf(false) }
    val fading by fadingState
    val mutedState = remember { mutableStateOf(muteByDefault) }
    var muted by mutedState
    val controlsState = remember { mutableStateOf(true) }
    var controls by controlsState
    val momentMenuState = remember { mutableStateOf(false) }
    var momentMenu by momentMenuState
    val userPausedState = remember { mutableStateOf(false) }
    var userPaused by userPausedState
    var rotationVisible by remember { mutableStateOf(false) }
    var rotationTick by remember { mutableIntStateOf(0) }
    val hudState = remember { mutableStateOf<String?>(null) }
    var hud by hudState
    val playingState = remember { mutableStateOf(false) }
    var playing by playingState
    val singleState = remember { mutableStateOf(false) }
    val single by singleState
    val transitionJobState = remember { mutableStateOf<Job?>(null) }
    val coordinator = remember(scope) { MomentPauseCoordinator(scope) }
    val volumeWarningThreshold = app.settings.volumeWarnPercent
    // Playback stays gated until the loud-volume warning is answered.
    val gateOpenState = remember {
        // The gate starts closed only when unmuted and the volume is above the threshold. With a
        // threshold of 70 and volume 85, the dialog is shown and playback is held.
        mutableStateOf(muted || playbackVolumePercent(audio) <= volumeWarningThreshold)
    }
    var gateOpen by gateOpenState

    // Stats accumulator.
    val watch = remember { LongArray(1) }
    // Keys are 5-second position buckets and values are milliseconds watched.
    val heat = remember { HashMap<Int, Long>() }

    BackHandler {
        // Back closes the moment menu first and only leaves the player when it is shut.
        if (momentMenu) leaveMomentPaused(coordinator, momentMenuState, controlsState) else onBack()
    }

    DisposableEffect(Unit) {
        val listeners = players.mapIndexed { i, p ->
            object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        // Pixel aspect is applied, so 1440x1080 with a pixel ratio of 4/3 gives
                        // 1.78. Zero sizes are skipped because aspectRatio needs a positive value.
                        // The quality label is still updated for them.
                        ratios[i] = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    }
                    qualities[i] = VideoQuality.label(videoSize.width, videoSize.height)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Only the on-screen player drives playing, so a preloading player's state
                    // changes never touch keep-unlocked or screen-on.
                    if (i == cur) playing = isPlaying
                }
            }.also { p.addListener(it) }
        }
        // Load and start the first segment.
        advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat,
            onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState,
            alphas, playingState, hudState, 0)
        onDispose {
            // Listeners are removed before release. Keep-unlocked and screen-on are cleared here
            // because the playing effect won't run again after disposal.
            players.forEachIndexed { i, p -> p.removeListener(listeners[i]); p.release() }
            app.session.setKeepUnlocked(false)
            view.keepScreenOn = false
        }
    }

    LaunchedEffect(gateOpen, cur, userPaused) {
        // Only the on-screen player follows the gate and pause flag. The other player is paused on
        // user pause because it may still be sounding from a fade.
        players[cur].playWhenReady = gateOpen && !userPaused
        if (userPaused) players[1 - cur].pause()
    }
    LaunchedEffect(playing) { app.session.setKeepUnlocked(playing); view.keepScreenOn = playing }
    // While a cross-fade runs, the volume is not set here.
    LaunchedEffect(muted) { if (!fading) players[cur].volume = volumeFor(mutedState, 1f) }

    // Progress ticker: updates the time display, accumulates stats and advances, or loops the segment in manual mode.
    LaunchedEffect(Unit) {
        var last = SystemClock.elapsedRealtime()
        while (true) {
            delay(100)
            // The gap is clamped to 0..1000 ms, so a stalled or suspended tick adds at most one
            // second to the stats. A 4 s gap still counts as 1000 ms.
            val now = SystemClock.elapsedRealtime(); val dt = (now - last).coerceIn(0, 1000); last = now
            // An index outside the plan, including an empty plan, skips the tick.
            val seg = plan.getOrNull(idx) ?: continue
            val p = players[cur]
            // Until the player reports a positive duration, the segment's stored video duration is
            // shown.
            displayedSecond = p.currentPosition.coerceAtLeast(0) / 1000; displayedDuration = p.duration.takeIf { value -> value > 0 } ?: seg.video.durationMs
            // Pauses, buffering and cross-fades add nothing to watch time or heat, but the time
            // display above still updates.
            if (userPaused || !p.isPlaying || fading) continue
            // Watch time goes into 5-second buckets keyed by playback position. For example,
            // position 12,400 ms goes into bucket 2 (10–15 s) and gets dt added.
            watch[0] += dt; val b = (p.currentPosition / 5000).toInt(); heat[b] = (heat[b] ?: 0) + dt
            // Manual mode loops the segment back to startMs. Auto mode calls advance FADE_MS
            // early, so a 700 ms fade ends at endMs. With single set, it advances exactly at
            // endMs.
            if (manual) { if (p.currentPosition >= seg.endMs) p.seekTo(seg.startMs) }
            else if (p.currentPosition >= seg.endMs - (if (single) 0 else FADE_MS)) advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack,
                players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState)
        }
    }
    // Each time controls are shown they hide after 3.5 s.
    LaunchedEffect(controls) { if (controls) { delay(3500); controls = false } }
    // rotationTick restarts the 3.5 s timer on repeated taps even while the button is already
    // visible.
    LaunchedEffect(rotationTick) { if (rotationVisible) { delay(3500); rotationVisible = false } }
    LaunchedEffect(hud) { if (hud != null) { delay(900); hud = null } }

    var brightness0 by remember { mutableFloatStateOf(0.5f) }
    val focusRequester = remember { FocusRequester() }
    // requestFocus can throw if the focus node is not attached yet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    val gestureRoot: Modifier = Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester).focusable().onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) false
        else if (event.key == Key.Spacebar || event.key == Key.MediaPlayPause) { userPaused = !userPaused; controls = true; if (userPaused) { players[cur].pause(); players[1 - cur].pause() }; true }
        else if (event.key == Key.DirectionRight || event.key == Key.DirectionUp || event.key == Key.PageDown || event.key == Key.MediaFastForward) { advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState, 1); true }
        else if (event.key == Key.DirectionLeft || event.key == Key.DirectionDown || event.key == Key.PageUp || event.key == Key.MediaRewind) { advance(scope, userPausedState, singleState, fadingState, plan, manual, onBack, players, idxState, watch, heat, onStats, ctrl, curState, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState, -1); true }
        else false
    }.pointerInput(rotationTapBand) {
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
        // Only drags that start between 18% and 82% of the height adjust brightness. Each drag
        // restarts from the current brightness.
        detectVerticalDragGestures(onDragStart = { pos -> scrub = pos.y > size.height * 0.18f && pos.y < size.height * 0.82f; brightness0 = brightness.current() }) { change, amount ->
            if (!scrub) return@detectVerticalDragGestures
            // Dragging up the full view height raises brightness by 1.3, so half the height adds
            // 0.65. The result is kept within 0.02..1.
            change.consume(); brightness0 = (brightness0 + (-amount / size.height) * 1.3f).coerceIn(0.02f, 1f)
            brightness.set(brightness0); hud = "Яркость " + (brightness0 * 100).roundToInt() + "%"
        }
    }

    Box(gestureRoot, contentAlignment = Alignment.TopStart) {
        // Both surfaces stay mounted; the one not shown preloads the next segment.
        for (i in 0..1) {
            // The off-screen surface is drawn above the current one, so its alpha alone controls
            // whether it shows or fades in over the current one.
            AndroidView(factory = { c -> TextureView(c).also { players[i].setVideoTextureView(it) } },
                modifier = Modifier.align(Alignment.Center).aspectRatio(ratios[i]).zIndex(if (i == cur) 0f else 1f).graphicsLayer { alpha = alphas[i].value })
        }
        hud?.let { text -> Text(text, Modifier.align(Alignment.Center).zIndex(3f).background(Color(0x99000000)).padding(16.dp, 8.dp), Color.White, fontSize = 20.sp) }

        if (controls) {
            Row(Modifier.align(Alignment.TopStart).zIndex(3f).fillMaxWidth().background(Color(0x66000000)).padding(8.dp), Arrangement.Start, Alignment.CenterVertically) {
                NavigationBackButton(onBack, Modifier, Color.White)
                val title = plan.getOrNull(idx)?.video?.title ?: ""
                PhonePlayerHeading(
                    "$label ${idx + 1}/${plan.size}: $title",
                    LibraryLogic.formatDuration(displayedSecond * 1000) + " / " + LibraryLogic.formatDuration(displayedDuration.coerceAtLeast(0L)),
                    Modifier.weight(1f),
                )
                TextButton({ muted = !muted }, Modifier.size(48.dp)) { PlayerIcon(Ico.SPEAKER, Color.White, 22.dp, on = muted) }
                if (showQuickExit) TextButton({ if (activity is MainActivity) activity.quickExit() else app.session.lock() }, Modifier.size(48.dp)) { Text("", color = Color.White, fontSize = 22.sp) }
            }
            PhoneVideoQuality(qualities[cur], Modifier.align(Alignment.BottomStart).zIndex(3f).background(Color(0x66000000)).padding(12.dp))
        }
        if (controls || rotationVisible) {
            PlaybackRotationButton(
                Modifier.align(Alignment.BottomEnd).zIndex(4f).navigationBarsPadding().padding(8.dp),
                { orientation.toggle(); rotationVisible = true; rotationTick++ },
            )
        }

        // The menu button is shown only while the controls and the menu are both hidden.
        if (!controls && !momentMenu) MomentMenuButton(
            Modifier.align(Alignment.BottomCenter).zIndex(4f).navigationBarsPadding().padding(bottom = 8.dp),
            {
                openMomentMenu(players, plan, loadedIndices, coordinator, userPausedState, transitionJobState, fadingState, curState, mutedState, alphas, momentMenuState)
            },
        )
    }
    if (momentMenu) MomentControlMenu(
        { resumeMoment(coordinator, momentMenuState, controlsState, plan, players, manual, userPausedState, idxState, curState, scope, singleState, fadingState, onBack, watch, heat, onStats, ctrl, loadedIndices, qualities, uriFor, mutedState, gateOpenState, transitionJobState, alphas, playingState, hudState) },
        { leaveMomentPaused(coordinator, momentMenuState, controlsState) },
        { momentMenu = false; onBack() },
    )
    // Volume is applied directly here because the muted effect won't fire if muted was already
    // true. Opening the gate then starts playback through the effect keyed on gateOpen.
    if (!gateOpen) LoudVolumeDialog(playbackVolumePercent(audio)) {
        if (it == PlaybackVolumeChoice.MUTE) muted = true
        players[cur].volume = volumeFor(mutedState, 1f)
        gateOpen = true
    }
}
