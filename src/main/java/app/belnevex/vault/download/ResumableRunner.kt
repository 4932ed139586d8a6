/*
 * Runs one download body and settles its saved record by outcome. Success forgets the record under
 * NonCancellable; cancellation passes through; a FatalDownloadException aborts with the current
 * sink, forgets and rethrows. Other errors pause the sink, store its committed bytes and maybe
 * bump fails under a lock on saved, then persist and rethrow as resumable until fails reaches the
 * limit.
 */
package app.belnevex.vault.download

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Выполняет тело загрузки с возможностью продолжения: при сбое сохраняет скачанное и считает неудачи;
// после 6 неудач или при FatalDownloadException загрузка прерывается и забывается.
internal class ResumableRunner(
    private val body: suspend () -> Unit,
    private val center: DownloadCenter,
    private val saved: DownloadCenter.Saved,
    private val sinkOf: () -> DownloadCenter.Sink?,
) {
    suspend fun run() {
        try {
            coroutineContext.ensureActive()
            body()
            // завершение не должно прерываться отменой
            withContext(NonCancellable) { center.forget(saved) }
        } catch (e: CancellationException) {
            // Pause exceptions are cancellations, so they skip failure counting.
            throw e
        } catch (e: FatalDownloadException) {
            center.abortSaved(saved, sinkOf())
            center.forget(saved)
            throw e
        } catch (t: Throwable) {
            val sink = sinkOf()
            val committed = sink?.pause() ?: 0L
            val resumable = t as? DownloadCenter.ResumableException
            // Non-resumable errors always count; ResumableException decides via countsAsFail.
            val countsAsFail = resumable?.countsAsFail ?: true
            synchronized(saved) {
                if (sink != null) {
                    saved.committed = committed
                }
                if (countsAsFail) {
                    saved.fails = saved.fails + 1
                }
            }
            // Fails is read outside the lock; at the limit the record is aborted below.
            if (saved.fails < DownloadCenter.MAX_RESUME_FAILS) {
                center.persist()
                throw DownloadCenter.ResumableException(
                    (t.message ?: "Ошибка загрузки") +
                        ". Скачанное сохранено, можно продолжить загрузку",
                    reason = resumable?.reason ?: DownloadReason.NONE,
                )
            }
            center.abortSaved(saved, sink)
            center.forget(saved)
            throw FatalDownloadException("Не удалось скачать: " + t.message)
        }
    }
}
