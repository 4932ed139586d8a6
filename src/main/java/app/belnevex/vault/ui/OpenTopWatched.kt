/*
 * Fetches the playable video for a top-watched entry and hands it to onPlay. If the lookup returns
 * null or throws, it shows a short toast instead. The opening flag is reset to false in finally,
 * so it clears whatever the outcome.
 */
package app.belnevex.vault.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.TopWatched
import java.util.concurrent.CancellationException

internal suspend fun openTopWatched(
    controller: LibraryController,
    w: TopWatched,
    onPlay: (VideoEntity) -> Unit,
    context: Context,
    opening: MutableState<Boolean>
) {
    try {
        val v = controller.videoForPlayback(w.videoId)
        if (v != null) onPlay(v) else {
            Toast.makeText(context, "Видео недоступно: оно удалено или находится в корзине", Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown ahead of the general Exception catch, so a cancelled coroutine
        // stops without showing the failure toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось открыть видео. Попробуй ещё раз", Toast.LENGTH_SHORT).show()
    } finally {
        opening.value = false
    }
}
