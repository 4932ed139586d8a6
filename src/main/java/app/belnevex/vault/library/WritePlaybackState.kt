/*
 * Records one playback session for a video: watched time is added to today's watch row, each
 * positive heat bucket is added to that video's heat, and a given position is saved with the
 * current time.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.AppDatabase
import java.time.LocalDate

internal suspend fun writePlaybackState(
    db: AppDatabase,
    watchedMs: Long,
    videoId: String,
    heat: Map<Int, Long>,
    positionMs: Long?
) {
    with(db.dao()) {
        if (watchedMs > 0) {
            val key = StatsLogic.dayKey(LocalDate.now())
            // Ensure comes first so the add always has a row to update.
            ensureWatch(key, videoId)
            addWatch(key, videoId, watchedMs)
        }
        // Buckets with zero or negative amounts are skipped, so ensureHeat creates no row for
        // them.
        heat.forEach { (bucket, add) ->
            if (add > 0) {
                ensureHeat(videoId, bucket)
                addHeat(videoId, bucket, add)
            }
        }
        // A null position leaves the saved position and its timestamp unchanged.
        if (positionMs != null) {
            savePosition(videoId, positionMs, System.currentTimeMillis())
        }
    }
}
