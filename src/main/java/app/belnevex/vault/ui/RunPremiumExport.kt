/*
 * Exports videos to a chosen document tree, writing progress and then a final summary into
 * exportMsg, and clearing exporting whatever the outcome.
 */
package app.belnevex.vault.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.ExportManager
import java.util.concurrent.CancellationException

/** Выгрузка видео (по умолчанию всех из базы) в выбранную папку с показом прогресса в [exportMsg]. */
internal suspend fun runPremiumExport(
    app: App,
    tree: Uri,
    exportMsg: MutableState<String?>,
    exporting: MutableState<Boolean>,
    mgr: ExportManager = ExportManager(app),
    load: (suspend () -> List<VideoEntity>)? = null,
) {
    try {
        // A supplied load lambda replaces the full database query.
        val videos = load?.invoke() ?: app.dbHolder.get().dao().allVideos()
        val res = mgr.export(tree, videos) { i, n, _ ->
            exportMsg.value = "Выгружаю ${i + 1} из $n…"
        }
        // At most ten failures are listed, so 14 failures show only the first 10.
        val bad = if (res.failed.isNotEmpty()) "\nНе получилось:\n" + res.failed.take(10).joinToString("\n") else ""
        exportMsg.value = "Готово: выгружено ${res.done} из ${videos.size}.$bad"
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error message.
        throw e
    } catch (e: Exception) {
        exportMsg.value = "Не получилось: ${e.message ?: "ошибка выгрузки"}"
    } finally {
        exporting.value = false
    }
}
