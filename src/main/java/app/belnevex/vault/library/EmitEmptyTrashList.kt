/*
 * Emits one empty list in place of the failed trash stream, ignoring the error.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<VideoEntity>>.emitEmptyTrashList(e: Throwable) {
    emit(emptyList())
}
