/*
 * Decides whether to retry a connection after a playback error and how long to wait, allowing at
 * most five retries that wait 1, 2, 4, 8 and 15 seconds.
 */
package app.belnevex.vault.player

import androidx.media3.common.PlaybackException
import app.belnevex.vault.remote.RemoteClient

/** Переподключение к телефону: пауза между попытками нарастает, счётчик сбрасывается через [reset]. */
class ReceiverReconnect {
    var attempts: Int = 0
        private set

    /** Возвращает задержку до следующей попытки или null, если дальше ждать бессмысленно. */
    fun nextDelay(code: Int, error: Throwable): Long? {
        if (attempts >= DELAYS.size) return null
        if (code !in NETWORK_ERRORS) return null
        val chain = generateSequence(error) { it.cause }.take(12).toList()
        if (chain.any { it is RemoteClient.NotAuthorized }) return null
        // Only the first HttpError in the chain counts: 408, 429 and 5xx retry, while 404 returns
        // null. Chains with no HttpError retry.
        chain.filterIsInstance<RemoteClient.HttpError>().firstOrNull()?.let { http ->
            if (http.status !in setOf(408, 429) && http.status !in 500..599) return null
        }
        // A post-increment: with attempts 0 this returns 1_000 and makes attempts 1. A null return
        // uses up no attempt.
        return DELAYS[attempts++]
    }

    fun reset() {
        attempts = 0
    }

    companion object {
        private val NETWORK_ERRORS = setOf(
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        )
        private val DELAYS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)
    }
}
