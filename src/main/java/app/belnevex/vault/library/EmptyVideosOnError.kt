package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.flow.FlowCollector

/** Emits an empty video list in place of a failed upstream; the error itself is dropped. */
suspend inline fun FlowCollector<List<VideoEntity>>.emitEmptyVideos(e: Throwable) = emit(emptyList())
