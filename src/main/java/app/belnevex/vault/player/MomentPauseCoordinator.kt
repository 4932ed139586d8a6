/*
 * Orders pausing and resuming. Each pause chains its restoration after the previous one and the
 * cancelled transition. resume plays only if no pause or keepPaused came in meanwhile.
 */
package app.belnevex.vault.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MomentPauseCoordinator(private val scope: CoroutineScope) {
    private var request = 0
    private var restoration: Job? = null

    fun pause(transition: Job?, restore: suspend () -> Unit) {
        request += 1
        val previousRestoration = restoration
        transition?.cancel()
        restoration = scope.launch {
            previousRestoration?.join()
            transition?.join()
            restore()
        }
    }

    fun keepPaused() {
        request += 1
    }

    fun resume(play: () -> Unit): Job {
        val sequence = request
        return scope.launch {
            restoration?.join()
            // A later pause or keepPaused bumps request, so this stale resume skips play.
            if (sequence == request) play()
        }
    }
}
