package app.belnevex.vault.download

import java.util.concurrent.CancellationException

/**
 * Запускает закачку одной записи в фоне и сообщает результат.
 *  - ResumableException — обрыв; финал FAILED, resumable=true (возобновим);
 *  - Throwable         — прочая ошибка; финал FAILED c текстом;
 *  - CancellationException (корутина отменена снаружи) перебрасывается.
 */
suspend fun runDownloadJob(block: suspend (Long) -> Unit, id: Long, center: DownloadCenter) {
    try {
        block(id)
    } catch (e: CancellationException) {
        // Rethrown before the other catches so that an outside cancellation is never recorded as a
        // FAILED download.
        throw e
    } catch (e: DownloadCenter.ResumableException) {
        // Caught before Throwable, so an interrupted transfer stays resumable and keeps its
        // reason.
        center.finish(id, DownState.FAILED, e.message, true, e.reason)
    } catch (e: Throwable) {
        center.finish(
            id, DownState.FAILED,
            e.message ?: "Ошибка загрузки",
        )
    }
}
