/*
 * Gives the resume point: the save raised to at least 0, but 0 when the item is completed or the
 * save is at or past a known positive duration.
 */
package app.belnevex.vault.player

internal object PlaybackResume {
    fun position(
        savedMs: Long,
        durationMs: Long,
        completed: Boolean = false,
    ): Long {
        val saved = savedMs.coerceAtLeast(0L)
        return if (completed || durationMs > 0L && saved >= durationMs) 0L else saved
    }
}
