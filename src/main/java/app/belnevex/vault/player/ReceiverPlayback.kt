/*
 * Helpers that turn receiver playback state into user-facing text and clamp durations and seek
 * positions.
 */
package app.belnevex.vault.player

import app.belnevex.vault.remote.RemoteClient
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException

object ReceiverPlayback {

    /**
     * Понятное сообщение для ошибки соединения по цепочке причин (не глубже 12 уровней).
     */
    fun connectionError(error: Throwable): String =
        generateSequence(error) { it.cause }.take(12).toList().let { errors ->
            when {
                // Order decides the message: an error chain holding both NotAuthorized and a
                // SocketException gets the access message, not the network one.
                errors.any { it is RemoteClient.NotAuthorized } ->
                    "Доступ закрыт на телефоне. Открой передачу и подключись заново по коду."
                errors.any { it is RemoteClient.HttpError && it.status == 404 } ->
                    "Файл недоступен на телефоне. Обнови список видео и проверь, что файл существует и доступ к нему сохранён."
                errors.any {
                    it is ConnectException ||
                        it is SocketException ||
                        it is SocketTimeoutException ||
                        it is EOFException
                } -> "Связь с телефоном прервалась. Проверь домашнюю сеть и включённую передачу в Povi. Можно повторить или найти телефон заново."
                else -> "Не удалось получить данные с телефона. Проверь домашнюю сеть и попробуй ещё раз."
            }
        }

    /** Подпись качества по реальному размеру кадра. */
    fun quality(width: Int, height: Int): String =
        if (width > 0 && height > 0) "Оригинал · ${width}×${height}"
        else "Оригинал · без сжатия"

    /**
     * A positive measured duration wins; otherwise the metadata value is used, with negatives
     * turned into 0.
     */
    fun duration(actual: Long, metadata: Long): Long =
        if (actual > 0L) actual else metadata.coerceAtLeast(0L)

    /**
     * Clamps to the last valid millisecond: with duration 10_000, a target of 12_000 becomes
     * 9_999. An unknown duration (≤0) only lifts negatives to 0.
     */
    fun position(target: Long, duration: Long): Long =
        target.coerceIn(0L, if (duration > 0) (duration - 1L).coerceAtLeast(0L) else Long.MAX_VALUE)
}
