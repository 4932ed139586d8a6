package app.belnevex.vault.download

import java.util.concurrent.CancellationException

/**
 * Отмена закачки — взаимоисключающая команда:
 *  - Пауза: финализируем partial (`Sink.pause`) и запоминаем позицию в `committed`.
 *  - Удаление: `abortSaved` и запись убирается из `saved`.
 * После этого состояние сохраняется.
 */
internal suspend fun handleResumableCancel(
    e: CancellationException,
    sinkOf: () -> DownloadCenter.Sink?,
    saved: DownloadCenter.Saved,
    center: DownloadCenter,
) {
    // A pause keeps the entry for resuming. Any other cancellation deletes it.
    if (e is DownloadPausedException) {
        // Without a sink, the earlier committed position stays unchanged.
        sinkOf()?.let { sink -> synchronized(saved) { saved.committed = sink.pause() } }
    } else {
        center.abortSaved(saved, sinkOf())
        center.saved.remove(saved.key)
    }
    // Runs after either branch, so the stored state matches the change.
    center.persist()
}
