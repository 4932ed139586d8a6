package app.belnevex.vault.library

import java.time.LocalDate
import kotlinx.coroutines.sync.withLock

/**
 * Aggregate a watch delta under the DB mutation lock (skips non-positive deltas).
 */
@Suppress("SwallowedException")
internal suspend fun addWatchWithLock(
  deltaMs: Long,
  controller: LibraryController,
  videoId: String,
) {
  // Zero and negative deltas return before the lock is taken, so they never touch the database.
  if (deltaMs <= 0L) return
  try {
    // Both DAO calls run under the shared mutation lock, so concurrent deltas for one day and
    // video apply one at a time.
    controller.app.dbHolder.mutationLock.withLock {
      val day = StatsLogic.dayKey(LocalDate.now())
      controller.dao.ensureWatch(day, videoId)
      controller.dao.addWatch(day, videoId, deltaMs)
    }
  } catch (_: Throwable) {
    // best-effort aggregate
  }
}
