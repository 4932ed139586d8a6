package app.belnevex.vault.ui

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.MomentPauseCoordinator
import app.belnevex.vault.player.MomentQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
private fun advance(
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
    onStats: (String, Long, Map<Int, Long>) -> Unit,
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
    if (isUserPaused(userPaused)) {
        return
    }
    // Режим одного сегмента.
    if (isSingle(single)) {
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
    if (isFading(fading)) {
        return
    }
    // Переход — внутри корутины, с ограниченным ожиданием готовности B.
    setTransitionJob(
        transitionJob,
        scope.launch {
            // State can change between launch and start, so both flags are checked again.
            if (isFading(fading) || isUserPaused(userPaused)) {
                return@launch
            }
            setFading(fading, true)
            val aS = getCurrent(cur)
            // There are two players that swap roles. If the current one is 0, B is 1, and the
            // reverse.
            val bS = 1 - aS

            // Сосед в выбранную сторону (вперёд/назад):
            var t = MomentQueue.neighbour(getIndex(idx), plan.size, dir)
            if (t != null && loadedIndices[bS] != t) {
                load(plan, players, loadedIndices, qualities, uriFor, players[bS], t)
                var w = 0
                // Polls every 50 ms, for at most 3000 ms (60 polls). Playback continues even if B
                // never becomes ready.
                while (players[bS].playbackState != Player.STATE_READY &&
                     players[bS].playerError == null && w < 3000
                ) {
                    delay(50)
                    w += 50
                }
            }
            // Сосед вышел сбойным — пробуем следующий в ту же сторону.
            while (t != null && players[bS].playerError != null) {
                val nt = MomentQueue.neighbour(t, plan.size, dir)
                t = nt
                if (nt != null) {
                    load(plan, players, loadedIndices, qualities, uriFor, players[bS], nt)
                    delay(300)
                }
            }
            // Fading is reset so that later advances are not blocked.
            if (t == null) {
                setFading(fading, false)
                // Только при автоматическом движении вперёд вызываем onBack.
                if (dir > 0 && !manual) {
                    onBack()
                }
                return@launch
            }

            // Stats are flushed for the outgoing clip before idx moves to t.
            flushStats(
                watch,
                heat,
                onStats,
                ctrl,
                scope,
                plan[getIndex(idx)].video.id,
                false,
            )

            val a = players[aS]
            val b = players[bS]
            b.setVolume(0f)
            b.playWhenReady = isGateOpen(gateOpen) && !isUserPaused(userPaused)
            // Кроссфейд 700 мс через alpha-анимацию верхнего слоя. Громкость
            // меняется за 14 шагов с учётом мьюта.
            val anim =
                launch {
                    alphas[bS].animateTo(1f, tween(700))
                }
            // 14 steps of 700 / 14 = 50 ms each add up to the 700 ms tween, so the volume and
            // alpha fades finish together.
            val steps = 14
            for (i in 1..steps) {
                val f = i.toFloat() / steps
                b.setVolume(volumeFor(muted, f))
                a.setVolume(volumeFor(muted, 1f - f))
                delay(700L / steps)
            }
            // A is paused and hidden only after B is fully opaque.
            anim.join()
            a.pause()
            alphas[aS].snapTo(0f)

            setCurrent(cur, bS)
            setIndex(idx, t)
            setPlaying(playing, b.isPlaying)
            b.setVolume(volumeFor(muted, 1f))
            // The old player A is reused to preload index t + 1, if it exists.
            if (t + 1 < plan.size) {
                load(plan, players, loadedIndices, qualities, uriFor, a, t + 1)
            }
            // Fading is cleared before the recursive call; otherwise the new advance would stop at
            // the in-progress check and never skip the failed clip.
            setFading(fading, false)
            // Клип перешёл на ошибку уже во время/после перехода: сразу дальше.
            if (b.playerError != null) {
                setHud(hud, "Этот момент не воспроизводится, дальше")
                advance(
                    scope, userPaused, single, fading, plan, manual, onBack, players, idx, watch, heat, onStats, ctrl, cur, loadedIndices, qualities, uriFor, muted, gateOpen, transitionJob, alphas, playing, hud, dir,
                )
            }
        }
    )
}

// Координатор удерживает момент на паузе; оба флага сбрасываются.
private fun leaveMomentPaused(
    pauseCfd: MomentPauseCoordinator,
    momentPaused: MutableState<Boolean>,
    pauseMenu: MutableState<Boolean>,
) {
    pauseCfd.keepPaused()
    setMomentPaused(momentPaused, false)
    setPauseMenu(pauseMenu, false)
}
